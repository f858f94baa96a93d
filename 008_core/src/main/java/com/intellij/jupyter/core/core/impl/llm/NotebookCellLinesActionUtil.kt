/*
 * Inserts, retypes and rewrites notebook cells in an editor through NotebookCellLines intervals.
 * Each public method asks NotebookCellLinesEditHelper to build the cell's full text for a cell
 * type, then applies it to the document through NotebookCellLinesDocumentUtils. If no helper
 * exists or it returns null, nothing changes. All insert methods go through insertCell, which
 * places the new cell relative to the primary selected cell, then selects it and scrolls to it.
 */
package com.intellij.jupyter.core.core.impl.llm

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.getContentText
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl

object NotebookCellLinesActionUtil {
  fun insertMarkdownCellAbove(editor: Editor): NotebookCellLines.Interval? =
      insertCell(editor, "", ActionDestination.UP, NotebookCellLines.CellType.MARKDOWN, keepEmptyCell = true)

  fun insertCodeCellBelow(editor: Editor, text: String = ""): NotebookCellLines.Interval? =
      insertCellBelow(editor, text, NotebookCellLines.CellType.CODE)

  fun insertCodeCellAbove(editor: Editor, text: String = ""): NotebookCellLines.Interval? =
      insertCell(editor, text, ActionDestination.UP, NotebookCellLines.CellType.CODE, keepEmptyCell = true)

  fun insertCellBelow(editor: Editor, text: String = "", cellType: NotebookCellLines.CellType): NotebookCellLines.Interval? =
      insertCell(editor, text, ActionDestination.DOWN, cellType, keepEmptyCell = true)

  fun changeCellText(editor: Editor, newText: String, interval: NotebookCellLines.Interval, cellType: NotebookCellLines.CellType) {
    val cellLines = NotebookCellLines.get(editor)
    // Returns silently when no helper exists for the editor, or when the helper cannot build text
    // for cellType.
    val helper = NotebookCellLinesEditHelper.get(editor) ?: return
    val newCellText = helper.makeCell(newText, cellType) ?: return
    with(NotebookCellLinesDocumentUtils) { editor.document.replaceCell(cellLines, interval, newCellText) }
  }

  fun changeCellType(editor: Editor, cell: NotebookCellLines.Interval, newCellType: NotebookCellLines.CellType) {
    val helper = NotebookCellLinesEditHelper.get(editor) ?: return
    val document = editor.document
    val cellLines = NotebookCellLines.get(editor)
    // Only the cell's content text is taken, and makeCell wraps it again for newCellType before it
    // replaces the whole interval.
    val cellText: CharSequence = document.getContentText(cell)
    val newText: String? = helper.makeCell(cellText.toString(), newCellType)
    if (newText != null) {
      editor.caretModel.runBatchCaretOperation {
        with(NotebookCellLinesDocumentUtils) { document.replaceCell(cellLines, cell, newText) }
      }
    }
  }

  private fun insertCell(
    editor: Editor,
    text: String,
    direction: ActionDestination,
    cellType: NotebookCellLines.CellType,
    customHeader: String? = null,
    keepEmptyCell: Boolean = false,
    selectNewCell: Boolean = true,
  ): NotebookCellLines.Interval? {
    // Every failure gives null: a non-EditorImpl editor, no cell selection support, no helper, no
    // cell text, or an empty insertion result.
    if (editor !is EditorImpl) return null
    if (!editor.hasCellSelectionModelSupport) return null
    val cellLines = NotebookCellLines.get(editor)
    val cellSelection = editor.getCellSelectionModel() ?: return null

    // Example: if the primary selected cell has ordinal 3, UP inserts at 3 and pushes the selected
    // cell to 4, while DOWN inserts at 4, directly after it.
    val ordinal = when (direction) {
      ActionDestination.UP -> cellSelection.primarySelectedCell.ordinal
      ActionDestination.DOWN -> cellSelection.primarySelectedCell.ordinal + 1
    }
    val helper = NotebookCellLinesEditHelper.get(editor) ?: return null
    val cellText = helper.makeCell(text, cellType, customHeader) ?: return null
    val document = editor.document
    val cells = with(NotebookCellLinesDocumentUtils) { document.insertCells(cellLines, cellText, ordinal, keepEmptyCell) }
    // insertCells returns a collection, and only its first interval is selected and returned.
    val cell = cells.firstOrNull() ?: return null
    if (selectNewCell) {
      cellSelection.selectSingleCell(cell)
      with(NotebookCellLinesEditorUtils) { editor.scrollTo(cell.lines.first, ScrollType.MAKE_VISIBLE) }
    }
    return cell
  }
}
