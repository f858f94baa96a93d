@file:JvmName("TexLexerToolsKt")

package com.intellij.jupyter.core.jupyter.editor.markdown.latex

/**
 * Tex start tag: \begin{asd}
 * Tex end tag: \end{asd}
 */
fun getTag(open: Boolean): String {
  return if (open) "\\begin{" else "\\end{"
}

/**
 * For tag "\begin{asd}", open = true would return "asd"
 * For tag "\end{asd}", open = false would return "asd"
 */
fun getEnvName(tag: CharSequence, open: Boolean): CharSequence? {
  val tagName = getTag(open)
  return if (tag.startsWith(tagName)) {
    // Drops the prefix and the last character unchecked: "\begin{eq}" gives "eq". Tag must end
    // with '}'.
    tag.subSequence(tagName.length, tag.length - 1)
  }
  else {
    null
  }
}
