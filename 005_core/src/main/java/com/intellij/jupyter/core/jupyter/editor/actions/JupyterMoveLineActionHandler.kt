/*
 * Handles the move-line-up and move-line-down actions. In Jupyter editors it treats folded regions
 * as whole lines and keeps moves within cell bounds. Non-Jupyter editors go to the wrapped default
 * handler. Inside a notebook, the block under the caret is swapped with the next unfolded block in
 * the same cell, or handed to tryMoveLinesToAnotherCell when the neighbour lies outside the cell.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.actionSystem.EditorWriteActionHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.DocumentEx

/**
 * moveLineUp picks the direction. defaultHandler receives the call unchanged for any editor that
 * is not Jupyter.
 */
internal open class JupyterMoveLineActionHandler(
  private val defaultHandler: EditorActionHandler,
  private val moveLineUp: Boolean,
) : EditorWriteActionHandler(false) {

  override fun executeWriteAction(editor: Editor, caret: Caret?, dataContext: DataContext?) {
    if (editor.isJupyter) executeInJupyter(editor)
    else defaultHandler.execute(editor, caret, dataContext)
  }

  private fun executeInJupyter(editor: Editor) {
    val doc = editor.document as DocumentEx
    val caret = editor.caretModel.primaryCaret
    // The range grows over folded regions, so a fold moves as a single unit.
    val linesToMove = getNotFoldedLines(editor, caret)
    val cellLines = NotebookCellLines.get(editor)
    // This is the cell whose interval contains the first line being moved.
    val cell = cellLines.intervalsIterator(linesToMove.first).next()

    // If the block ends outside this cell's content lines, for example across a cell boundary, the
    // handler does nothing.
    if (linesToMove.last !in cell.contentLines) return
    // The target is the line just before the block when moving up, or just after it when moving
    // down.
    val targetLine = if (moveLineUp) linesToMove.first - 1 else linesToMove.last + 1

    if (targetLine in cell.contentLines) {
      // The neighbour is also widened over folds, so the swap exchanges a block with a whole
      // folded region.
      val linesToSwitch = getNotFoldedLines(editor, doc.getLineStartOffset(targetLine))
      swapNeighbourLinesInOneCell(editor, cell, linesToMove, linesToSwitch)
    }
    else tryMoveLinesToAnotherCell(editor, linesToMove, cellLines, cell, moveLineUp)
    // RELATIVE scrolling keeps the caret visible after the lines shift.
    editor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)
  }
}
