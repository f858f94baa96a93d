/*
 * Merges the selected notebook cells, or merges the primary cell with the one below when at most
 * one cell is selected. With several cells selected, the selection is narrowed to the primary cell
 * and all selected cells are merged into it, inside one named write command. Availability adds one
 * provider to the base updater: every selected cell must share a single type that supports
 * merging.
 */
package com.intellij.jupyter.core.core.impl.actions.merge

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCells
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.jupyter.core.core.impl.actions.merge.NotebookMergeCellAboveOrBelowAction.Companion.isMergeSupported

open class NotebookMergeSelectedCellsAction : NotebookCellLinesWithSelectionActionBase() {

  override fun actionPerformed(
    event: AnActionEvent,
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    cellSelection: NotebookCellSelectionModel,
  ) {
    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Throwable> {
      val selectedCells = cellSelection.selectedCells
      // The selected cells are read before the selection is narrowed to the primary cell, and that
      // earlier list is what mergeCells receives.
      if (selectedCells.size > 1) {
        val primarySelectedCell = cellSelection.primarySelectedCell
        cellSelection.selectSingleCell(primarySelectedCell)

        NotebookCellLinesActionUtil.mergeCells(editor, primarySelectedCell, selectedCells, NotebookIntervalPointerFactory.getOrNull(editor))
      }
      else {
        // With one selected cell or none, this falls back to merging the primary cell downward.
        NotebookCellLinesActionUtil.mergePrimaryCell(editor, cellLines, cellSelection, ActionDestination.DOWN)
      }
    }
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      addEnabledAndVisibleProvider { action, event ->
        val dataContext = event.dataContext
        // If no selection can be resolved, this provider does not block the action.
        val selectedCells = dataContext.getSelectedJupyterCells() ?: return@addEnabledAndVisibleProvider true

        // Example: two code cells give [CODE], which passes; a code cell and a Markdown cell give
        // two distinct types, which disables the action.
        val allCellsTypes = selectedCells.map { it.cellType }.distinct()
        allCellsTypes.size == 1 && allCellsTypes.single().isMergeSupported()
      }
    }
  }
}
