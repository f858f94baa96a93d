// Stand-in for the markdown library's parser; it builds the block level only: ATX and setext headings,
// fenced code and paragraphs, each a child of the root; an ATX heading holds its marker and its text.
package org.intellij.markdown.parser

import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.MarkdownFlavourDescriptor

/**
 * Splits the text into lines and groups them into top-level blocks only, unlike the library, which
 * builds the full tree: the flavour and parseInlines are ignored, lists, quotes and inline
 * elements are not recognized, paragraphs and setext headings get no children, and a fence with no
 * closing line runs to the end of the text.
 */
class MarkdownParser(private val flavour: MarkdownFlavourDescriptor) {
  private class Node(override val type: IElementType, override val startOffset: Int, override val endOffset: Int) : ASTNode {
    override var parent: ASTNode? = null
    override val children: MutableList<ASTNode> = mutableListOf()
  }

  fun parse(root: IElementType, text: String, parseInlines: Boolean = true): ASTNode {
    val rootNode = Node(root, 0, text.length)
    val lines = mutableListOf<IntRange>()
    var start = 0
    while (start <= text.length) {
      val end = text.indexOf('\n', start).let { if (it < 0) text.length else it }
      lines += start until end
      start = end + 1
    }
    fun lineText(i: Int) = text.substring(lines[i].first, lines[i].last + 1)
    fun add(type: IElementType, from: Int, to: Int) {
      rootNode.children += Node(type, lines[from].first, lines[to].last + 1).also { it.parent = rootNode }
    }
    val atx = Regex("^ {0,3}(#{1,6})(\\s.*)?$")
    var i = 0
    while (i < lines.size) {
      val line = lineText(i)
      when {
        line.isBlank() -> i++
        atx.matches(line) -> {
          val level = atx.find(line)!!.groupValues[1].length
          add(atxTypes[level - 1], i, i)
          // The heading's marker and its text, as the library's ATX_HEADER token and ATX_CONTENT node.
          val heading = rootNode.children.last() as Node
          val marker = heading.startOffset + line.indexOf('#')
          heading.children += Node(IElementType("ATX_HEADER"), marker, marker + level).also { it.parent = heading }
          if (marker + level < heading.endOffset) heading.children += Node(IElementType("ATX_CONTENT"), marker + level, heading.endOffset).also { it.parent = heading }
          i++
        }
        line.trimStart().startsWith("```") -> {
          var j = i + 1
          while (j < lines.size && !lineText(j).trimStart().startsWith("```")) j++
          add(MarkdownElementTypes.CODE_FENCE, i, minOf(j, lines.size - 1))
          i = j + 1
        }
        else -> {
          var j = i
          while (j + 1 < lines.size && lineText(j + 1).isNotBlank() && !atx.matches(lineText(j + 1))) {
            val next = lineText(j + 1).trim()
            if (next.isNotEmpty() && (next.all { it == '=' } || next.all { it == '-' })) break
            j++
          }
          val underline = if (j + 1 < lines.size) lineText(j + 1).trim() else ""
          when {
            underline.isNotEmpty() && underline.all { it == '=' } -> { add(MarkdownElementTypes.SETEXT_1, i, j + 1); i = j + 2 }
            underline.isNotEmpty() && underline.all { it == '-' } -> { add(MarkdownElementTypes.SETEXT_2, i, j + 1); i = j + 2 }
            else -> { add(MarkdownElementTypes.PARAGRAPH, i, j); i = j + 1 }
          }
        }
      }
    }
    return rootNode
  }

  private val atxTypes = listOf(MarkdownElementTypes.ATX_1, MarkdownElementTypes.ATX_2, MarkdownElementTypes.ATX_3,
                                MarkdownElementTypes.ATX_4, MarkdownElementTypes.ATX_5, MarkdownElementTypes.ATX_6)
}
