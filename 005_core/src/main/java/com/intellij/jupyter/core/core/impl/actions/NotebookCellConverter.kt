/*
 * Converts the selected notebook cells to another Jupyter cell type. convertCells walks the
 * selection, skips cells that already have the target type and wraps each remaining cell in a
 * task. It offers the task to registered converters in order and falls back to defaultConvertCell
 * when none accepts it. The default path builds new cell text with the edit helper, then
 * replaceCellWithUndoSupport inserts the new cell after the old one. It records an undo action,
 * moves carets and carries outputs over before deleting the old cell, all under write access.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.concurrency.ThreadingAssertions

/**
 * Extension contract: a converter that returns false leaves the cell to the next converter or to
 * the default conversion.
 */
interface NotebookCellConverter {
  /**
   * Returns `true` if cell was converted, otherwise `false`
   */
  fun convertCell(task: NotebookCellConverterTask): Boolean

  companion object {
    private const val EP_NAME = "com.intellij.jupyter.core.core.impl.actions.notebookCellConverter"

    private val EP: ExtensionPointName<NotebookCellConverter> = ExtensionPointName(EP_NAME)

    fun convertCells(editor: Editor, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel, newType: JupyterLangData) {
      ThreadingAssertions.assertWriteAccess()

      // When the editor has no edit helper, no cell is converted.
      val editHelper = NotebookCellLinesEditHelper.get(editor) ?: return

      // Go from last to first to not invalidate intervals
      for (interval in cellSelection.selectedCells.reversed()) {
        val oldType = with(JupyterCellLinesProvider.Util) { interval.jupyterCellType }
        // Cells that already have the requested type are left untouched.
        if (oldType == newType.jupyterCellType) {
          continue
        }

        val task = NotebookCellConverterTask(interval, newType, editor, editHelper, cellLines)
        // Converters are called in registration order until one returns true, so a declining
        // converter must not edit the document.
        val converter = EP.extensionList.firstOrNull { converter -> converter.convertCell(task) }
        converter ?: defaultConvertCell(task)
      }
    }

    fun defaultConvertCell(task: NotebookCellConverterTask): List<NotebookCellLines.Interval>? {
      val editor = task.editor

      val document = editor.document
      val cellText = document.getContentText(task.interval).toString()

      // Only code cells get the language's header suffix, and every other type gets null.
      val newHeaderSuffix = when (task.newType.cellType) {
        NotebookCellLines.CellType.CODE -> task.newType.headerSuffix
        else -> null
      }

      val newText = task.editHelper.makeCell(cellText, task.newType.cellType, newHeaderSuffix)

      // A null result from makeCell means the cell is not converted and the document stays as it
      // was.
      return if (newText != null) {
        replaceCellWithUndoSupport(editor, newText, task.interval, task.cellLines)
      }
      else {
        null
      }
    }

    fun replaceCellWithUndoSupport(
      editor: Editor,
      cellText: String,
      interval: NotebookCellLines.Interval,
      notebookCellLines: NotebookCellLines,
    ): List<NotebookCellLines.Interval> {
      ThreadingAssertions.assertWriteAccess()
      // Requires an EditorImpl, and any other Editor implementation fails this cast.
      editor as EditorImpl

      val newCellRanges = with(NotebookCellLinesDocumentUtils) {
        // Inserting at ordinal + 1 puts the new cell directly after the old one, so the old
        // interval stays valid until it is removed.
        editor.document.insertCells(notebookCellLines, cellText, interval.ordinal + 1)
      }

      // Snapshot of the old cell, taken before removal so undo can restore its outputs.
      val oldCellContent = NotebookCellsContents(editor, listOf(interval))
      val undoableAction = RemoveOutputsUndoableAction(editor, oldCellContent)
      editor.project?.let { UndoManager.getInstance(it)?.undoableActionPerformed(undoableAction) }
      NotebookCellLinesActionUtil.moveCarets(editor, listOf(interval), newCellRanges)
      // Copies the old cell's Jupyter outputs onto the newly inserted cell.
      NotebookCellsContents(editor, listOf(interval)).jupyterCells?.let {
        NotebookCellLinesActionUtil.trySetJupyterOutputs(editor, NotebookCellLines.get(editor), newCellRanges, it, false, false)
      }

      with(NotebookCellLinesDocumentUtils) {
        editor.document.removeCell(interval, NotebookIntervalPointerFactory.getOrNull(editor))
      }

      // After removal the new cell starts where the old one did
      return listOf(notebookCellLines.getCell(interval.lines.first)!!)
    }
  }
}
