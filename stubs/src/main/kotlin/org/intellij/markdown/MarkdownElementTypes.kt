// Stand-in for the markdown library's block node types.
package org.intellij.markdown

/**
 * Only these block types here; the library has many more.
 */
object MarkdownElementTypes {
  @JvmField val MARKDOWN_FILE = IElementType("MARKDOWN_FILE")
  @JvmField val PARAGRAPH = IElementType("PARAGRAPH")
  @JvmField val CODE_FENCE = IElementType("CODE_FENCE")
  @JvmField val ATX_1 = IElementType("ATX_1")
  @JvmField val ATX_2 = IElementType("ATX_2")
  @JvmField val ATX_3 = IElementType("ATX_3")
  @JvmField val ATX_4 = IElementType("ATX_4")
  @JvmField val ATX_5 = IElementType("ATX_5")
  @JvmField val ATX_6 = IElementType("ATX_6")
  @JvmField val SETEXT_1 = IElementType("SETEXT_1")
  @JvmField val SETEXT_2 = IElementType("SETEXT_2")
}
