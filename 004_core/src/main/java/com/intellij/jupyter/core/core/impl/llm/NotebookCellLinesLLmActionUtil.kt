/*
 * Inserts or replaces notebook cells in an editor's document. Cell text is built by
 * NotebookCellLinesEditHelper and written by NotebookCellLinesDocumentUtils. Insertion is placed
 * relative to the primary selected cell, and the new cell is then selected and scrolled into view.
 * When the editor lacks the needed support, each step returns null or does nothing.
 */
package com.intellij.jupyter.core.core.impl.llm

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl

object NotebookCellLinesLLmActionUtil {
  fun insertCodeCellBelow(editor: Editor, text: String = ""): NotebookCellLines.Interval? =
    insertCellBelow(editor, text, CellType.CODE)

  /**
   * Passes keepEmptyCell = true, so a cell is still inserted when text is the empty default.
   */
  fun insertCellBelow(editor: Editor, text: String = "", cellType: CellType): NotebookCellLines.Interval? =
    insertCell(editor = editor, text = text, direction = ActionDestination.DOWN, cellType = cellType, customHeader = null, keepEmptyCell = true)

  /**
   * Does nothing if there is no edit helper or it cannot build a cell from newText, and then
   * replaces the given interval in place.
   */
  fun changeCellText(editor: Editor, newText: String, interval: NotebookCellLines.Interval, cellType: CellType) {
    val cellLines = NotebookCellLines.get(editor)
    val editHelper = NotebookCellLinesEditHelper.get(editor) ?: return
    val newCellText = editHelper.makeCell(newText, cellType) ?: return
    with(NotebookCellLinesDocumentUtils) { editor.document.replaceCell(cellLines, interval, newCellText) }
  }

  private fun insertCell(
    editor: Editor,
    text: String,
    direction: ActionDestination,
    cellType: CellType,
    customHeader: String? = null,
    keepEmptyCell: Boolean = false,
    selectNewCell: Boolean = true,
  ): NotebookCellLines.Interval? {
    // Only an EditorImpl with cell selection support can take an insertion; any other editor
    // returns null before the document is touched.
    if (editor !is EditorImpl) return null
    if (!editor.hasCellSelectionModelSupport) return null
    val cellLines = NotebookCellLines.get(editor)
    val cellSelection = editor.cellSelectionModel ?: return null

    // Example: with the primary selected cell at ordinal 3, UP inserts at ordinal 3, ahead of it,
    // and DOWN inserts at ordinal 4, right after it.
    val targetOrdinal = when (direction) {
      ActionDestination.UP -> cellSelection.primarySelectedCell.ordinal
      ActionDestination.DOWN -> cellSelection.primarySelectedCell.ordinal + 1
    }

    val editHelper = NotebookCellLinesEditHelper.get(editor) ?: return null
    val cellText = editHelper.makeCell(text, cellType, customHeader) ?: return null
    val cells = with(NotebookCellLinesDocumentUtils) { editor.document.insertCells(cellLines, cellText, targetOrdinal, keepEmptyCell) }
    // Only the first inserted cell is kept for selection and return, and an empty result gives
    // null.
    val cell = cells.firstOrNull() ?: return null

    if (selectNewCell) {
      cellSelection.selectSingleCell(cell)
      // Scrolls to the new cell's first line so the selected cell is visible.
      with(NotebookCellLinesEditorUtils) { editor.scrollTo(cell.lines.first, ScrollType.MAKE_VISIBLE) }
    }
    return cell
  }
}
