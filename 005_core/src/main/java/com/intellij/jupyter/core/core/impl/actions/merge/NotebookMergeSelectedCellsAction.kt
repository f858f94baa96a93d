/*
 * Merges the selected cells into one through a named write command. A multi-cell selection is
 * merged into its primary cell. A single cell is merged with the cell below, as the merge-below
 * action does. The action is disabled when any selected cell has a type rejected by the shared
 * isMergeUnsupported rule.
 */
package com.intellij.jupyter.core.core.impl.actions.merge

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.merge.NotebookMergeCellAboveOrBelowAction.Companion.isMergeUnsupported
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCells
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl

open class NotebookMergeSelectedCellsAction : NotebookCellLinesWithSelectionActionBase() {
  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel) {
    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Nothing> {
      // The selection is read before it is changed, so intervals still hold every selected cell
      // after the collapse below.
      val intervals = cellSelection.selectedCells

      if (intervals.size > 1) {
        val primary = cellSelection.primarySelectedCell
        // The selection collapses to the primary cell first, which leaves the merged result as the
        // only selected cell.
        cellSelection.selectSingleCell(primary)
        NotebookCellLinesActionUtil.mergeCells(editor, primary, intervals, NotebookIntervalPointerFactory.getOrNull(editor))
      }
      else {
        // With one or no extra cells selected, this falls back to merging the primary cell
        // downward.
        NotebookCellLinesActionUtil.mergePrimaryCell(editor, cellLines, cellSelection, ActionDestination.DOWN)
      }
    }
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      addEnabledAndVisibleProvider { _, actionEvent ->
        val selectedCells = actionEvent.dataContext.getSelectedJupyterCells() ?: return@addEnabledAndVisibleProvider true
        // A single unsupported cell anywhere in the selection disables the whole action.
        return@addEnabledAndVisibleProvider selectedCells.none { cell -> cell.cellType.isMergeUnsupported() }
      }
    }
  }
}
