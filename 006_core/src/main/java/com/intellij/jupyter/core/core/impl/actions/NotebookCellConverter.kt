/*
 * Converts the selected notebook cells to a new cell type, letting registered extensions claim
 * each cell before a default conversion runs, and must be called with write access. The default
 * path builds new cell text, inserts it right after the old cell, registers an undoable action for
 * the old outputs, moves carets, copies the old cell data onto the new cells, and finally deletes
 * the old cell.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.concurrency.ThreadingAssertions

/**
 * Converters are tried in registration order, and the first one returning true ends the search for
 * that cell.
 */
interface NotebookCellConverter {
  /**
   * @return true if the cell is converted by this converter
   */
  fun convertCell(task: NotebookCellConverterTask): Boolean

  companion object {
    private const val EP_NAME = "com.intellij.jupyter.core.core.impl.actions.notebookCellConverter"

    fun convertCells(editor: Editor, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel, newType: JupyterLangData) {
      ThreadingAssertions.assertWriteAccess()

      val editHelper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return
      val cells = cellSelection.selectedCells

      // iterate over the selected cells in reverse order
      for (interval in cells.reversed()) {
        // Cells are handled from last to first, so edits to a later cell do not shift the lines of
        // earlier ones, and cells already of the target type are skipped.
        if (JupyterCellLinesProvider.Util.getJupyterCellType(interval) == newType.jupyterCellType) continue
        val task = NotebookCellConverterTask(interval, newType, editor, editHelper, cellLines)
        // The list from defaultConvertCell is ignored here.
        EP.extensionList.find { it.convertCell(task) } ?: defaultConvertCell(task)
      }
    }

    private val EP = ExtensionPointName<NotebookCellConverter>(EP_NAME)

    fun defaultConvertCell(task: NotebookCellConverterTask): List<NotebookCellLines.Interval>? {
      val editor = task.editor
      val sourceText = task.interval.getContentText(editor.document)
      // Only code cells get a header suffix.
      val headerSuffix =
        if (task.newType.cellType == NotebookCellLines.CellType.CODE) task.newType.headerSuffix else null
      val newText = task.editHelper.makeCell(sourceText.toString(), task.newType.cellType,
                                             headerSuffix)
      // If makeCell returns null, nothing is changed and null is returned.
      return newText?.let { replaceCellWithUndoSupport(editor, it, task.interval, task.cellLines)
      }

    }

    fun replaceCellWithUndoSupport(editor: Editor,
                                   cellText: String,
                                   interval: NotebookCellLines.Interval,
                                   notebookCellLines: NotebookCellLines): List<NotebookCellLines.Interval> {
      ThreadingAssertions.assertWriteAccess()

      val document = editor.document
      // The new cell goes at ordinal + 1, so the old interval stays valid until it is removed
      // below.
      val newIntervals = NotebookCellLinesDocumentUtils.insertCells(document, notebookCellLines, cellText, interval.ordinal + 1,
                                                                    undoTransparent = false)

      val cellContent = NotebookCellsContents(editor, listOf(interval))

      val undoableAction = RemoveOutputsUndoableAction(editor, cellContent)
      editor.project?.let {
        UndoManager.getInstance(it)?.undoableActionPerformed(undoableAction)
      }


      NotebookCellLinesActionUtil.moveCarets(editor, listOf(interval), newIntervals)

      // The new cells keep their own id and type.
      val toBeRemovedCells = NotebookCellsContents(editor, listOf(interval)).jupyterCells
      toBeRemovedCells?.let {
        NotebookCellLinesActionUtil.setCellData(
          editor,
          NotebookCellLines.get(editor),
          newIntervals,
          toBeRemovedCells,
          setId = false,
          setCellType = false,
        )
      }

      // Removal comes last because the steps above still read the old interval.
      NotebookCellLinesDocumentUtils.removeCell(document, interval, NotebookIntervalPointerFactory.getOrNull(editor))

      return listOf(notebookCellLines.getCell(interval.lines.first)!!)
    }
  }
}
