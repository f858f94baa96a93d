/*
 * Moves the selected notebook cells one step up or down, depending on the direction given to the
 * constructor. The updater enables the action only when the editor supports cell selection and a
 * lone selected cell is not already at the edge it would cross. Running the action shifts the
 * primary selected region inside a named write command. It then refreshes the views of the moved
 * cells and of the neighbour they displaced.
 */
package com.intellij.jupyter.core.core.impl.actions.move

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.RequiresCellViewUpdate
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl

open class NotebookCellMoveAction(private val direction: ActionDestination) : NotebookCellLinesWithSelectionActionBase(), RequiresCellViewUpdate {
  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      addEnabledProvider { _, e ->
        val impl = NotebookDataContext.getNotebookEditor(e.dataContext)?.takeIf { it.hasCellSelectionModelSupport } ?: return@addEnabledProvider false
        val notebookCellsSelectionModel = impl.cellSelectionModel ?: return@addEnabledProvider false
        // A single selected cell that is already at the edge in the move direction cannot be moved
        if (notebookCellsSelectionModel.selectedCells.size == 1 &&
            (notebookCellsSelectionModel.selectedCells.first().ordinal <= 0 || direction != ActionDestination.UP) &&
            (notebookCellsSelectionModel.selectedCells.first().ordinal + 1 >= (impl.notebookOrNull?.cellsCount() ?: Int.MAX_VALUE) || direction != ActionDestination.DOWN)
        ) return@addEnabledProvider false
        true
      }
    }
  }

  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel) {
    // Without a project no write command can be created, so nothing happens.
    val project = event.project ?: return
    // The shift and the view refresh run inside one command, so they form one undoable step.
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Throwable> {
      NotebookCellLinesActionUtil.shiftCells(editor, cellLines,
                                                 cellSelection.primarySelectedRegion,
                                                 direction)
      updateCellViews(editor, cellSelection)
    }
  }

  private fun updateCellViews(editor: Editor, cellSelection: NotebookCellSelectionModel) {
    val affectedCells = cellSelection.selectedCells.map { it.ordinal }.toMutableList()
    // Adds the cell just past the selection on the side opposite the move. For example, UP with
    // ordinals 2 and 3 adds 4, and DOWN with ordinals 5 and 6 adds 4.
    val pasteListCell = when (direction) {
      ActionDestination.UP -> affectedCells.maxOrNull()?.plus(1)
      ActionDestination.DOWN -> affectedCells.minOrNull()?.minus(1)
    }
    // An empty selection gives null, so no neighbour is added.
    if (pasteListCell != null) {
      affectedCells.add(pasteListCell)
    }
    updateAffectedCells(editor, affectedCells)
  }
}
