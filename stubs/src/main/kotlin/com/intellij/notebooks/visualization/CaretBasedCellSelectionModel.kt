// Stand-in for the host's cell selection that follows the editor's carets: a cell is selected when a caret is in it.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition

class CaretBasedCellSelectionModel(private val editor: Editor) : NotebookCellSelectionModel {
  private val cellLines: NotebookCellLines get() = NotebookCellLines.get(editor)

  override fun getPrimarySelectedCell(): NotebookCellLines.Interval = editor.getCell(editor.caretModel.primaryCaret.logicalPosition.line)

  override fun getSelectedCells(): List<NotebookCellLines.Interval> = editor.caretModel.allCarets.flatMap { caret ->
    val startLine = editor.document.getLineNumber(if (caret.hasSelection()) caret.selectionStart else caret.offset)
    val endLine = editor.document.getLineNumber(if (caret.hasSelection()) caret.selectionEnd else caret.offset)
    cellLines.getCells(startLine..endLine).toList()
  }.distinct().sorted()

  override fun getSelectedRegions(): List<List<NotebookCellLines.Interval>> {
    val regions = mutableListOf<MutableList<NotebookCellLines.Interval>>()
    for (cell in getSelectedCells()) {
      val last = regions.lastOrNull()
      if (last != null && last.last().ordinal + 1 == cell.ordinal) last.add(cell) else regions.add(mutableListOf(cell))
    }
    return regions
  }

  override fun getPrimarySelectedRegion(): List<NotebookCellLines.Interval> {
    val primary = getPrimarySelectedCell()
    return getSelectedRegions().first { primary in it }
  }

  override fun isSelectedCell(cell: NotebookCellLines.Interval): Boolean = cell in getSelectedCells()

  override fun selectCell(cell: NotebookCellLines.Interval, makePrimary: Boolean) {
    if (isSelectedCell(cell)) return
    editor.caretModel.addCaret(LogicalPosition(cell.firstContentLine, 0), makePrimary)
  }

  override fun removeSelection(cell: NotebookCellLines.Interval) {
    for (caret in editor.caretModel.allCarets) {
      if (editor.caretModel.caretCount > 1 && caret.logicalPosition.line in cell.lines) editor.caretModel.removeCaret(caret)
    }
  }

  override fun selectSingleCell(cell: NotebookCellLines.Interval) {
    editor.caretModel.removeSecondaryCarets()
    editor.caretModel.primaryCaret.removeSelection()
    editor.caretModel.primaryCaret.moveToLogicalPosition(LogicalPosition(cell.firstContentLine, 0))
  }
}
