package com.intellij.jupyter.core.jupyter.editor.markdown.latex

/**
 * Splits markdown into plain characters and TeX formulas for [LatexMarkdownConverter].
 *
 * Outside a formula every character is a [TexType.PLAIN_CHAR], except the openers "$" (inline),
 * "$$" and "\begin{env}" (block). Inside a formula a command "\name" is a [TexType.TEX_ESCAPED_KEY],
 * "\begin{x}" and "\end{x}" of nested environments are [TexType.TEX_OPEN_SUB_ENV] and
 * [TexType.TEX_CLOSE_SUB_ENV], the closer matching the opener is [TexType.CLOSE_TEX] and anything
 * else is a [TexType.TEX_CHAR]. "\$" and code spans in backticks stay plain text.
 *
 * [yychar] is the offset of the current token and [yytext] its text; [yylex] gives the next token,
 * or null at the end of the input.
 */
internal class TexLexer(private val text: CharSequence) {
  enum class TexType {
    PLAIN_CHAR, OPEN_INLINE_TEX, OPEN_BLOCK_TEX, TEX_ESCAPED_KEY, TEX_OPEN_SUB_ENV, TEX_CLOSE_SUB_ENV, TEX_CHAR, CLOSE_TEX
  }

  var yychar: Int = 0
    private set
  private var tokenEnd: Int = 0

  /** The closer of the open formula ("$", "$$" or "\end{env}"), null outside a formula. */
  private var closer: String? = null
  private var subEnvDepth = 0
  private var literalNext = false
  private var inCodeSpan = false

  fun yytext(): CharSequence = text.subSequence(yychar, tokenEnd)

  fun yylex(): TexType? {
    yychar = tokenEnd
    if (yychar >= text.length) return null
    return if (closer == null) lexPlain() else lexTex(closer!!)
  }

  private fun lexPlain(): TexType {
    val c = text[yychar]
    when {
      literalNext -> literalNext = false
      c == '`' -> inCodeSpan = !inCodeSpan
      inCodeSpan -> Unit
      c == '\\' && yychar + 1 < text.length && text[yychar + 1] == '$' -> literalNext = true
      startsWith("$$") -> return open(2, "$$", TexType.OPEN_BLOCK_TEX)
      c == '$' -> return open(1, "$", TexType.OPEN_INLINE_TEX)
      startsWith(getTag(true)) -> {
        val tag = envTag(true)
        if (tag != null) return open(tag.length, "${getTag(false)}${getEnvName(tag, true)}}", TexType.OPEN_BLOCK_TEX)
      }
    }
    return token(1, TexType.PLAIN_CHAR)
  }

  private fun lexTex(closer: String): TexType {
    val c = text[yychar]
    if (literalNext) {
      literalNext = false
      return token(1, TexType.TEX_CHAR)
    }
    if (subEnvDepth == 0 && startsWith(closer)) {
      this.closer = null
      return token(closer.length, TexType.CLOSE_TEX)
    }
    if (c != '\\') return token(1, TexType.TEX_CHAR)
    envTag(true)?.let {
      subEnvDepth++
      return token(it.length, TexType.TEX_OPEN_SUB_ENV)
    }
    envTag(false)?.let {
      if (subEnvDepth > 0) subEnvDepth--
      return token(it.length, TexType.TEX_CLOSE_SUB_ENV)
    }
    var end = yychar + 1
    while (end < text.length && (text[end].isLetter() || text[end] == '@')) end++
    if (end == yychar + 1) {
      // A backslash before a non-letter ("\\", "\{") escapes that character.
      literalNext = yychar + 1 < text.length
      return token(1, TexType.TEX_CHAR)
    }
    return token(end - yychar, TexType.TEX_ESCAPED_KEY)
  }

  /** The "\begin{name}" or "\end{name}" tag at the current offset, or null. */
  private fun envTag(open: Boolean): String? {
    if (!startsWith(getTag(open))) return null
    val close = text.indexOf('}', yychar + getTag(open).length)
    if (close < 0 || text.subSequence(yychar, close).contains('\n')) return null
    return text.subSequence(yychar, close + 1).toString()
  }

  private fun open(length: Int, closer: String, type: TexType): TexType {
    this.closer = closer
    subEnvDepth = 0
    return token(length, type)
  }

  private fun token(length: Int, type: TexType): TexType {
    tokenEnd = yychar + length
    return type
  }

  private fun startsWith(prefix: String): Boolean = text.startsWith(prefix, yychar)
}
