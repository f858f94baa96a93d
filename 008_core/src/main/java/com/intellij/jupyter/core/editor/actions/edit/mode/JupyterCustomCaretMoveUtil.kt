/*
 * Extension helpers that find the caret's notebook cell from its logical line and compare or move
 * the caret against that cell's content bounds in visual coordinates. The start bound is the
 * visual position of the first content line's start offset. The end bound is that of the last
 * content line's end offset. UP and LEFT map to the start, DOWN and RIGHT to the end.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCell
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition

fun Editor.isAtVisibleCellBorder(caret: Caret, direction: VerticalDirection): Boolean {
  return getCellVisualBorder(caret, direction) == caret.visualPosition
}

/**
 * Compares only the visual line, so a caret anywhere on the border's visual line counts, whatever
 * its column.
 */
fun Editor.isAtVisibleCellBorderLine(caret: Caret, direction: VerticalDirection): Boolean {
  return getCellVisualBorder(caret, direction).line == caret.visualPosition.line
}

fun Editor.isAtVisibleCellBorder(caret: Caret, direction: HorizontalDirection): Boolean {
  val cell = getCell(caret.logicalPosition.line)
  return when(direction) {
    HorizontalDirection.LEFT -> getContentStartVisualPosition(cell) == caret.visualPosition
    HorizontalDirection.RIGHT -> getContentEndVisualPosition(cell) == caret.visualPosition
  }
}

fun Editor.moveCaretToVisualCellBorder(caret: Caret, direction: VerticalDirection, withSelection: Boolean) {
  val caretVisualPos = caret.visualPosition
  val targetVisualPosition = getCellVisualBorder(caret, direction)

  val dColumn = targetVisualPosition.column - caretVisualPos.column
  val dLine = targetVisualPosition.line - caretVisualPos.line

  // Only the primary caret scrolls the view, so moving several carets does not scroll to each of
  // them.
  val scrollToCaret = caret === this.caretModel.primaryCaret
  caret.moveCaretRelatively(dColumn, dLine, withSelection, scrollToCaret)
}

private fun Editor.getCellVisualBorder(caret: Caret, direction: VerticalDirection): VisualPosition {
  val cell = getCell(caret.logicalPosition.line)
  return when(direction) {
    VerticalDirection.UP -> getContentStartVisualPosition(cell)
    VerticalDirection.DOWN -> getContentEndVisualPosition(cell)
  }
}

private fun Editor.getContentStartVisualPosition(cell: NotebookCellLines.Interval): VisualPosition {
  return offsetToVisualPosition(document.getLineStartOffset(cell.firstContentLine))
}

private fun Editor.getContentEndVisualPosition(cell: NotebookCellLines.Interval): VisualPosition {
  return offsetToVisualPosition(document.getLineEndOffset(cell.lastContentLine))
}
