/*
 * Inserts, rewrites and retypes notebook cells by building cell source with the editor's
 * NotebookCellLinesEditHelper and splicing it into the document through NotebookCellLines. The
 * public insert functions all go through insertCell, which places the new cell relative to the
 * primary selected cell. changeCellText and changeCellType replace an existing interval in place.
 * Each function does nothing, or returns null, when the editor has no edit helper or no cell
 * support.
 */
package com.intellij.jupyter.core.core.impl.llm

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.insertCells
import com.intellij.jupyter.core.core.impl.actions.replaceCell
import com.intellij.jupyter.core.core.impl.actions.scrollTo
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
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
    val editHelper = NotebookCellLinesEditHelper.get(editor) ?: return
    // makeCell turns the raw text into full cell source for cellType; a null result ends the edit
    // with the document untouched.
    val newCellText = editHelper.makeCell(newText, cellType) ?: return
    val document = editor.document
    replaceCell(document, cellLines, interval, newCellText)
  }

  fun changeCellType(editor: Editor, cell: NotebookCellLines.Interval, newCellType: NotebookCellLines.CellType) {
    val editHelper = NotebookCellLinesEditHelper.get(editor) ?: return
    val document = editor.document
    val cellLines = NotebookCellLines.get(editor)

    // Only the cell's content text is kept, and it is rebuilt for the new type with no custom
    // header.
    val cellText = document.getContentText(cell).toString()

    val newText = editHelper.makeCell(cellText, newCellType, null)
    if (newText != null) {
      // Running replaceCell as a batch caret operation groups the caret changes the replacement
      // causes.
      editor.caretModel.runBatchCaretOperation {
        replaceCell(document, cellLines, cell, newText)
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
    // Only an EditorImpl with cell selection support can insert; any other editor gets null and no
    // edit.
    if (editor !is EditorImpl) return null
    if (!editor.hasCellSelectionModelSupport)
      return null

    val cellLines = NotebookCellLines.get(editor)
    val cellSelectionModel = editor.cellSelectionModel ?: return null

    // With cell 3 as the primary selection, UP targets ordinal 3 and DOWN targets ordinal 4.
    val targetOrdinal = when (direction) {
      ActionDestination.UP -> cellSelectionModel.primarySelectedCell.ordinal
      ActionDestination.DOWN -> cellSelectionModel.primarySelectedCell.ordinal + 1
    }

    val helper = NotebookCellLinesEditHelper.get(editor) ?: return null
    val cellText = helper.makeCell(text, cellType, customHeader) ?: return null

    val cells = insertCells(editor.document, cellLines, cellText, targetOrdinal, keepEmptyCell)

    // Only the first inserted interval is returned and selected, and an empty result yields null.
    val cell = cells.firstOrNull() ?: return null

    // selectSingleCell drops any multi-cell selection, and the scroll makes the new cell's first
    // line visible.
    if (selectNewCell) {
      cellSelectionModel.selectSingleCell(cell)
      editor.scrollTo(cell.lines.first, ScrollType.MAKE_VISIBLE)
    }

    return cell
  }
}
