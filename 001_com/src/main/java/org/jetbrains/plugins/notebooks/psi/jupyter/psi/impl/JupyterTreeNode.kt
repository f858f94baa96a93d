package org.jetbrains.plugins.notebooks.psi.jupyter.psi.impl

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import org.jetbrains.plugins.notebooks.psi.jupyter.lang._JupyterLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes

/**
 * A node of a notebook's syntax tree over a range of its text: the file, the notebook under it, the notebook's cells, and
 * each cell's marker line (with its line break) and source.
 */
class JupyterTreeNode private constructor(
  private val type: IElementType,
  private val file: JupyterFile,
  private val text: CharSequence,
  private val range: TextRange,
  private val parent: JupyterTreeNode?,
) : ASTNode {
  private val children = mutableListOf<JupyterTreeNode>()

  /**
   * Built once per node, so getPsi returns the same element each time. The root, which has no
   * parent, stands for the file itself.
   */
  private val element: PsiElement by lazy {
    when {
      parent == null -> file
      type == CELL -> JupyterPsiCellImpl(this)
      else -> ASTWrapperPsiElement(this)
    }
  }

  override fun getElementType(): IElementType = type
  override fun getText(): String = text.subSequence(range.startOffset, range.endOffset).toString()
  override fun getPsi(): PsiElement = element
  override fun getTextRange(): TextRange = range
  override fun getTreeParent(): ASTNode? = parent
  override fun getFirstChildNode(): ASTNode? = children.firstOrNull()
  /**
   * The sibling is found by position in the parent's list; null for the last child and for the
   * root.
   */
  override fun getTreeNext(): ASTNode? = parent?.children?.let { siblings -> siblings.getOrNull(siblings.indexOf(this) + 1) }

  private fun add(type: IElementType, start: Int, end: Int): JupyterTreeNode =
    JupyterTreeNode(type, file, text, TextRange(start, end), this).also { children += it }

  companion object {
    private val NOTEBOOK = IElementType("NOTEBOOK", JupyterLanguage)
    private val CELL = IElementType("CELL", JupyterLanguage)

    /** The notebook node of the file's text: a cell for each marker line the lexer finds, with the source up to the next one. */
    fun parse(file: JupyterFile, text: CharSequence): JupyterTreeNode {
      // The root covers the file; the notebook node under it spans the same range.
      val notebook = JupyterTreeNode(NOTEBOOK, file, text, TextRange(0, text.length), null).add(NOTEBOOK, 0, text.length)
      val lexer = _JupyterLexer()
      lexer.reset(text, 0, text.length, _JupyterLexer.YYINITIAL)
      // each cell: its marker token (type, start, end) or null, and its source token's range or null
      val cells = mutableListOf<Pair<Triple<IElementType, Int, Int>?, IntRange?>>()
      while (true) {
        val token = lexer.advance() ?: break
        val last = cells.lastOrNull()
        // A source right after a marker that has no source yet joins that marker's cell.
        // Otherwise, as with text before the first marker, the source becomes a cell with no
        // marker. Each marker starts a new cell, so two markers in a row leave the first with no
        // source.
        if (token == JupyterTypes.CODE_SOURCE && last != null && last.first != null && last.second == null) {
          cells[cells.size - 1] = last.first to (lexer.getTokenStart() until lexer.getTokenEnd())
        }
        else if (token == JupyterTypes.CODE_SOURCE) cells += null to (lexer.getTokenStart() until lexer.getTokenEnd())
        else cells += Triple(token, lexer.getTokenStart(), lexer.getTokenEnd()) to null
      }
      for ((marker, source) in cells) {
        // Every entry holds a marker, a source or both, so one of the two is present.
        val start = marker?.second ?: source!!.first
        val end = source?.let { it.last + 1 } ?: marker!!.third
        val cell = notebook.add(CELL, start, end)
        // the marker line takes its line break; the line break before the next marker line belongs to the cell only
        val sourceStart = if (marker != null && source != null && text[source.first] == '\n') source.first + 1 else source?.first ?: end
        // A trailing break is kept in the source of the last cell, where end is the text length.
        val sourceEnd = if (end < text.length && end > sourceStart && text[end - 1] == '\n') end - 1 else end
        // A cell with no marker gets only its source child. The source is always the last child,
        // as JupyterPsiCell.source expects.
        if (marker != null) cell.add(marker.first, start, sourceStart)
        cell.add(JupyterTypes.CODE_SOURCE, sourceStart, sourceEnd)
      }
      return notebook
    }
  }
}
