/*
 * Converts selected notebook cells to a new Jupyter type inside a write action. convertCells
 * offers each cell that needs conversion to plugin converters and otherwise uses
 * defaultConvertCell. That method builds the new cell text and passes it to
 * replaceCellWithUndoSupport, which inserts the replacement after the old cell, records undo,
 * moves carets, copies cell data and then removes the old cell.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.concurrency.ThreadingAssertions

/**
 * Allows plugins to plug custom converters for cells.
 */
interface NotebookCellConverter {
  companion object {
    private const val EP_NAME: String = "com.intellij.jupyter.core.core.impl.actions.notebookCellConverter"

    /**
     * Converts the selected cells of [editor] to cells of a new type.
     */
    fun convertCells(
      editor: Editor,
      cellLines: NotebookCellLines,
      cellSelection: NotebookCellSelectionModel,
      newType: JupyterLangData,
    ) {
      // Callers must hold write access; the assertion fails otherwise.
      ThreadingAssertions.assertWriteAccess()

      // Without an edit helper for this editor, nothing is converted.
      val editHelper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return
      // Going from last to first means each edit only shifts lines below the cells still waiting,
      // so their intervals stay valid.
      for (interval in cellSelection.getSelectedCells().reversed()) {
        if (with(JupyterCellLinesProvider.Util) { interval.getJupyterCellType() } == newType.jupyterCellType) {
          continue
        }

        val task = NotebookCellConverterTask(
          interval = interval, newType = newType, editor = editor, editHelper = editHelper, cellLines = cellLines
        )

        // any stops at the first converter that returns true, so later plugins never see that
        // cell.
        val processedByPlugin = extensionPoint.extensionList.any { c -> c.convertCell(task) }

        if (processedByPlugin) {
          continue
        }

        defaultConvertCell(task)
      }
    }

    /**
     * Converts a cell.
     *
     * @return The resulting cells, or null, if the cell was skipped.
     */
    fun defaultConvertCell(task: NotebookCellConverterTask): List<NotebookCellLines.Interval>? {
      val editor = task.editor
      val document = editor.document
      val cellText = task.interval.getContentText(document)

      val hh = task.newType.headerSuffix

      // Only code cells pass the header suffix to makeCell; markdown and raw cells get null.
      val hh1 = when (task.newType.cellType) {
        CellType.CODE -> hh
        else -> null
      }

      // A null from makeCell skips the cell and leaves the document unchanged.
      val newText = task.editHelper.makeCell(cellText.toString(), task.newType.cellType, hh1) ?: return null
      return replaceCellWithUndoSupport(editor, newText, task.interval, task.cellLines)
    }

    fun replaceCellWithUndoSupport(
      editor: Editor,
      cellText: String,
      interval: NotebookCellLines.Interval,
      notebookCellLines: NotebookCellLines,
    ): List<NotebookCellLines.Interval> {
      ThreadingAssertions.assertWriteAccess()

      val document = editor.document
      // The replacement goes in at ordinal + 1, so the original still exists while its contents,
      // carets and data are read below.
      val insertedCells = NotebookCellLinesDocumentUtils.insertCells(
        document, notebookCellLines, cellText, interval.ordinal + 1, false
      )

      // The undo entry is registered only when the editor has a project.
      val moveDeletedAction = RemoveOutputsUndoableAction(editor, NotebookCellsContents(editor, listOf(interval)))
      editor.project?.let { project ->
        UndoManager.getInstance(project)?.undoableActionPerformed(moveDeletedAction)
      }
      NotebookCellLinesActionUtil.moveCarets(editor, listOf(interval), insertedCells)

      // The original cell's data is copied onto the inserted cells only when jupyterCells is
      // non-null.
      NotebookCellsContents(editor, listOf(interval)).jupyterCells?.let {
        NotebookCellLinesActionUtil.setCellData(editor, NotebookCellLines.get(editor), insertedCells, it, first = false, addAfterExecute = false)
      }

      NotebookCellLinesDocumentUtils.removeCell(editor.document, interval, NotebookIntervalPointerFactory.getOrNull(editor))
      @Suppress("UnstableApiUsage") return listOf(notebookCellLines.getCell(interval.lines.first)!!)
    }

    private val extensionPoint =
      ExtensionPointName<NotebookCellConverter>(EP_NAME)
  }

  /**
   * @param task The cell to be converted, its editor and the new cell type.
   * @return `true`, if the cell has been converted by this converter.
   */
  fun convertCell(task: NotebookCellConverterTask): Boolean
}
