package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.getCells
import com.intellij.openapi.editor.Document

object NotebookCellLinesDocumentUtils {

  fun Document.removeCells(cells: List<NotebookCellLines.Interval>, ptrFactory: NotebookIntervalPointerFactory?) {
    // Removes from the last cell backwards so that line numbers of cells not yet removed stay
    // valid after each deletion.
    for (cell in cells.asReversed()) {
      removeCell(cell, ptrFactory)
    }
  }

  fun Document.removeCell(cell: NotebookCellLines.Interval, ptrFactory: NotebookIntervalPointerFactory?) {
    if (cell.lines.first > 0) {
      // Starts one character before the first line to take the preceding newline too, so no blank
      // line is left between neighbours.
      deleteString(getLineStartOffset(cell.lines.first) - 1, getLineEndOffset(cell.lines.last))
      // cell interval is not invalidated and will be gone after document update
    }
    else {
      if (cell.lines.last + 1 == this.lineCount) {
        // OK interval will be invalidated because everything until the end gets removed
        ptrFactory?.modifyPointers(listOf(NotebookIntervalPointerFactory.Invalidate(cell)))
        // Only the content lines are cleared, so the marker lines of the last remaining cell stay
        // in the document; a cell without content lines has nothing to clear.
        if (cell.firstContentLine <= cell.lastContentLine) {
          deleteString(getLineStartOffset(cell.firstContentLine), getLineEndOffset(cell.lastContentLine))
        }
      }
      else {
        // here we have interval at the start, lets remove the first line and the newline of this cell - the following cell should become first
        deleteString(0, getLineStartOffset(cell.lines.last + 1))
        // this cell interval will be invalidated at update
      }
    }
  }

  fun Document.replaceCell(
    cellLines: NotebookCellLines,
    oldCell: NotebookCellLines.Interval,
    newText: String
  ): List<NotebookCellLines.Interval> {
    val oldLineCount = lineCount
    replaceString(getLineStartOffset(oldCell.lines.first), getLineEndOffset(oldCell.lines.last), newText)
    val newLineCount = lineCount
    // The returned range is shifted by the line count delta, e.g. a 3-line cell replaced by 5
    // lines at line 10 yields cells over lines 10..14.
    return cellLines.getCells(oldCell.lines.first..oldCell.lines.last + newLineCount - oldLineCount).toList()
  }

  fun Document.insertCells(
    cellLines: NotebookCellLines,
    cellsText: String,
    targetOrdinal: Int,
    shouldKeepEmptyCell: Boolean = false
  ): List<NotebookCellLines.Interval> {
    // No cells case.
    val oldLineCount = lineCount
    // An empty document takes the text as is, without the separating newline, and every resulting
    // interval is returned.
    if (oldLineCount == 0 && !shouldKeepEmptyCell) {
      insertString(0, cellsText)
      return cellLines.intervals
    }

    var fromLine = 0
    if (targetOrdinal == 0) {
      // A trailing newline keeps the inserted text apart from the cell that used to be first.
      insertString(0, """$cellsText
""")
    }
    else {
      val prevCell = cellLines.intervals[targetOrdinal - 1]
      // Inserting at the end of the previous cell with a leading newline places the new cells
      // right after it; targetOrdinal must be at most the number of cells.
      insertString(getLineEndOffset(prevCell.lines.last), """
$cellsText""")
      fromLine = prevCell.lines.last + 1
    }

    val newLineCount = lineCount
    // Only lines added by the insertion are scanned, e.g. 4 new lines after a cell ending at line
    // 6 cover lines 7..10.
    return cellLines.getCells(fromLine until fromLine + (newLineCount - oldLineCount)).toList()
  }
}
