/*
 * Merges the primary selected cell with its neighbour above or below, as chosen by the direction
 * given to the subclass. The merge itself is done by NotebookCellLinesActionUtil.mergePrimaryCell
 * inside one named write command. The updater adds two enabled-and-visible providers to the base
 * ones. The first checks position in the cell selection model, and the second checks Jupyter cell
 * types. isMergeUnsupported sits in the companion so the selected-cells merge action can share the
 * same rule.
 */
package com.intellij.jupyter.core.core.impl.actions.merge

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCell
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext.getNotebookEditor
import com.intellij.notebooks.visualization.context.NotebookDataContext.getSelectedCellInterval
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

sealed class NotebookMergeCellAboveOrBelowAction(private val direction: ActionDestination) : NotebookCellLinesWithSelectionActionBase() {
  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel) {
    // With no project, no write command can be built, so the action silently does nothing.
    val project = event.project ?: return
    // Running the merge as a write command named after the action's template text lets it be
    // undone as a single step.
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Nothing> {
      NotebookCellLinesActionUtil.mergePrimaryCell(editor,
                                                   cellLines,
                                                   cellSelection,
                                                   direction)
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      addEnabledAndVisibleProvider { _, actionEvent ->
        val editor = actionEvent.dataContext.getNotebookEditor()?.takeIf { it.hasCellSelectionModelSupport } ?: return@addEnabledAndVisibleProvider false

        val selectedCells = editor.cellSelectionModel?.selectedCells
        // A missing or empty selection disables the action rather than letting first() below
        // throw.
        if (selectedCells == null || selectedCells.isEmpty()) return@addEnabledAndVisibleProvider false

        return@addEnabledAndVisibleProvider when (direction) {
          // Position is judged by the first selected cell, not the primary one, so UP is off when
          // the selection starts at cell 0.
          ActionDestination.UP -> selectedCells.first().ordinal != 0
          // For example, with 5 intervals and the selection starting at ordinal 4, the action is
          // off because there is no cell below.
          ActionDestination.DOWN -> selectedCells.first().ordinal != NotebookCellLines.get(editor).intervals.size - 1
        }
      }
      addEnabledAndVisibleProvider { _, actionEvent ->
        val cellType = actionEvent.dataContext.getSelectedJupyterCell()?.cellType ?: return@addEnabledAndVisibleProvider true
        if (cellType.isMergeUnsupported()) return@addEnabledAndVisibleProvider false
        val selectedCellOrdinal = actionEvent.dataContext.getSelectedCellInterval()?.ordinal ?: return@addEnabledAndVisibleProvider true

        return@addEnabledAndVisibleProvider when (direction) {
          ActionDestination.UP -> {
            // Both cells must allow merging, so a neighbour of an unsupported type disables the
            // action even when the selected cell is fine.
            val prevCell = JupyterHelper.getJupyterNotebook(actionEvent.dataContext)?.getCellOrNull(selectedCellOrdinal - 1)
            prevCell != null && !prevCell.cellType.isMergeUnsupported()
          }
          ActionDestination.DOWN -> {
            val nextCell = JupyterHelper.getJupyterNotebook(actionEvent.dataContext)?.getCellOrNull(selectedCellOrdinal + 1)
            nextCell != null && !nextCell.cellType.isMergeUnsupported()
          }
        }
      }
    }
  }

  companion object {
    internal fun JupyterCellType.isMergeUnsupported(): Boolean {
      // The when has no else branch, so every cell type is listed on purpose, and a new enum
      // constant will not compile until it is placed in one group.
      return when (this) {
        JupyterCellType.DATA_INPUT, JupyterCellType.VISUALIZATION, JupyterCellType.SQL, JupyterCellType.DATA_WRANGLER -> true
        JupyterCellType.RAW, JupyterCellType.MARKDOWN ,
        JupyterCellType.HEADING,JupyterCellType.HTML,
        JupyterCellType.CODE_OR_MAGIC, JupyterCellType.CODE, JupyterCellType.MAGIC, JupyterCellType.UNDEFINED -> false
      }
    }
  }


}
