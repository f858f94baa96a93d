/*
 * Merges the primary selected notebook cell with its neighbour above or below, the side fixed by
 * the direction passed to the constructor. Two availability providers are layered onto the base
 * updater. One blocks a merge past the first or last cell. The other requires the primary cell's
 * type to be code or Markdown and to equal the neighbour's type. The merge itself runs inside a
 * named write command and is delegated to NotebookCellLinesActionUtil.mergePrimaryCell, while the
 * companion's isMergeSupported is also used by the selected-cells merge action.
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
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

sealed class NotebookMergeCellAboveOrBelowAction(private val direction: ActionDestination) : NotebookCellLinesWithSelectionActionBase(){

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      addEnabledAndVisibleProvider { action, event ->
        val dataContext = event.dataContext
        val editor = NotebookDataContext.getNotebookEditor(dataContext)?.takeIf {
          it.hasCellSelectionModelSupport
        } ?: return@addEnabledAndVisibleProvider false

        val selectedCells = editor.cellSelectionModel?.selectedCells ?: return@addEnabledAndVisibleProvider false
        // With no selected cells there is nothing to merge from, so the action is hidden.
        if (selectedCells.isEmpty()) return@addEnabledAndVisibleProvider false

        // The edge test looks at the first selected cell. Example with 5 cells (ordinals 0 to 4):
        // UP is blocked when that cell is at 0, and DOWN is blocked when it is at 5 - 1 = 4.
        when (direction) {
          ActionDestination.UP -> selectedCells.first().ordinal != 0
          ActionDestination.DOWN -> {
            val jupyterCell = selectedCells.first()
            val jupyterNotebook = NotebookCellLines.get(editor)

            return@addEnabledAndVisibleProvider jupyterCell.ordinal != jupyterNotebook.intervals.size - 1
          }
        }
      }

      addEnabledAndVisibleProvider { action, event ->
        val dataContext = event.dataContext
        // A missing primary cell or cell type does not block the action here; this provider then
        // returns true and leaves the decision to the other checks.
        val primaryCell = dataContext.getSelectedJupyterCell() ?: return@addEnabledAndVisibleProvider true
        val primaryCellType = primaryCell.cellType ?: return@addEnabledAndVisibleProvider true

        // Any type other than CODE or MARKDOWN disables the merge whatever the neighbour is.
        if (!primaryCellType.isMergeSupported()) return@addEnabledAndVisibleProvider false

        val currentCellOrdinal =
          NotebookDataContext
            .getSelectedCellInterval(event.dataContext)
            ?.ordinal ?: return@addEnabledAndVisibleProvider true

        // The neighbour is looked up in the notebook at the current ordinal minus or plus one; if
        // no cell exists there, the action is disabled.
        val mergeCell = when (direction) {
          ActionDestination.UP -> {
            JupyterHelper
              .getJupyterNotebook(event.dataContext)
              ?.getCellOrNull(currentCellOrdinal - 1) ?: return@addEnabledAndVisibleProvider false
          }
          ActionDestination.DOWN -> {
            JupyterHelper
              .getJupyterNotebook(event.dataContext)
              ?.getCellOrNull(currentCellOrdinal + 1) ?: return@addEnabledAndVisibleProvider false
          }
        }

        // Only cells of the same type merge: code next to code passes, while code next to Markdown
        // is rejected.
        primaryCellType == mergeCell.cellType
      }
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Unlike the Markdown toggle, updates for this action are requested on the EDT.
    return ActionUpdateThread.EDT
  }

  override fun actionPerformed(
    event: AnActionEvent,
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    cellSelection: NotebookCellSelectionModel,
  ) {
    val project = event.project ?: return
    // Wrapping the merge in one write command grants write access and makes the change undoable as
    // a single step, named after the action text.
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Throwable> {
      NotebookCellLinesActionUtil.mergePrimaryCell(editor, cellLines, cellSelection, direction)
    }
  }
  companion object {
    /**
     * Builds a two-element set on each call; returns true only for CODE and MARKDOWN.
     */
    internal fun JupyterCellType.isMergeSupported() = setOf(JupyterCellType.CODE, JupyterCellType.MARKDOWN).contains(this)
  }
}
