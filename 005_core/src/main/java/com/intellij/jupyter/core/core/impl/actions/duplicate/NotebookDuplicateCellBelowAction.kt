/*
 * Duplicates the selected notebook cell. It copies the cell's text into a new cell directly below,
 * carries over its Jupyter data, and selects the copy. The cell data and text are read before the
 * write command. Only the insertion, the data transfer and the selection change happen inside that
 * command, which is named after the action's presentation text.
 */
package com.intellij.jupyter.core.core.impl.actions.duplicate

import com.intellij.notebooks.visualization.getCellRange
import com.intellij.jupyter.core.core.impl.actions.JupyterCellData
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellAction
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext.getNotebookEditor
import com.intellij.notebooks.visualization.context.NotebookDataContext.getSelectedCellInterval
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction

class NotebookDuplicateCellBelowAction : NotebookInsertCellAction(NotebookCellLines.CellType.CODE) {

  override fun actionPerformed(event: AnActionEvent) {
    val editor = getNotebookEditor(event.dataContext) ?: return
    if (!editor.hasCellSelectionModelSupport)
      return
    val cellLines = NotebookCellLines.get(editor)
    val cellSelectionModel = editor.cellSelectionModel ?: return
    val selectedCell = getSelectedCellInterval(event.dataContext) ?: return

    val project = event.project ?: return

    // Captured before editing; when the interval cannot be turned into a Jupyter cell this is
    // null, and only the text is duplicated.
    val preservedCellData = selectedCell.toJupyterCell(editor)?.let { JupyterCellData(it) }
    val intervalRange = selectedCell.getCellRange(editor)
    val text = editor.document.getText(intervalRange)

    WriteCommandAction.writeCommandAction(project).withName(event.presentation.text).run<Throwable> {
      val editorDocument = editor.document
      // Inserting at ordinal + 1 places the copy right after the source, so a cell at ordinal 2
      // gets its copy at ordinal 3.
      val newInterval = with(NotebookCellLinesDocumentUtils) { editorDocument.insertCells(
        cellLines,
        text,
        selectedCell.ordinal + 1) }.firstOrNull()

      // If the insertion produced no interval, the outputs are not copied and the selection stays
      // unchanged.
      newInterval?.let {
        if (preservedCellData != null) {
          // setCellId is passed as false while the preserved data is applied to the new cell.
          NotebookCellLinesActionUtil.trySetJupyterOutputs(editor, cellLines, listOf(newInterval), listOf(preservedCellData), setCellId = false)
        }
        cellSelectionModel.selectSingleCell(newInterval)
      }
    }
  }
}
