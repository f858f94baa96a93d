/*
 * Moves the lines under the primary caret up or down in Jupyter editors and defers to the wrapped
 * default handler in other editors. It swaps the lines with a neighbouring block inside the same
 * cell or hands off to a move into another cell.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.editor.isJupyter
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.actionSystem.EditorWriteActionHandler
import com.intellij.openapi.editor.ex.DocumentEx

internal open class JupyterMoveLineActionHandler(private val defaultHandler: EditorActionHandler,
                                                 private val moveLineUp: Boolean) : EditorWriteActionHandler(false) {
  override fun executeWriteAction(editor: Editor, caret: Caret?, dataContext: DataContext?) {
    if (editor.isJupyter) {
      executeInJupyter(editor)
    }
    else {
      defaultHandler.execute(editor, caret, dataContext)
    }
  }

  private fun executeInJupyter(editor: Editor) {
    val document = editor.document as DocumentEx
    val primaryCaret = editor.caretModel.primaryCaret
    // The source range is the unfolded line span around the primary caret.
    val sourceLines = getNotFoldedLines(editor, primaryCaret)
    val notebookLines = NotebookCellLines.get(editor)
    // The cell is the first interval the iterator yields from the first source line.
    val currentCell = notebookLines.intervalsIterator(sourceLines.first).next()

    // If the block runs past the cell's content lines, for example into a header or the next cell,
    // nothing moves.
    if (sourceLines.last !in currentCell.contentLines) {
      return
    }
    val dest = if (moveLineUp) sourceLines.first - 1 else sourceLines.last + 1
    if (dest in currentCell.contentLines) {
      // The destination is widened to its own unfolded line span before the swap.
      val destLines = getNotFoldedLines(editor, document.getLineStartOffset(dest))
      swapNeighbourLinesInOneCell(editor, currentCell, sourceLines, destLines)
    }
    else {
      // A destination outside the content lines means the block is at the cell's edge, so the move
      // is attempted across cells.
      tryMoveLinesToAnotherCell(editor, sourceLines, notebookLines, currentCell, moveLineUp)
    }
    // Runs after either branch so the caret stays in view.
    editor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)
  }
}
