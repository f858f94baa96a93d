/*
 * Inserts a new cell of a fixed type above or below the selected cell. The cell is empty or holds
 * initialCellContent. update enables the action only when the editor supports a cell selection
 * model and its edit helper can build a cell of this type and header. actionPerformed builds the
 * cell text and inserts it inside one named write command. It then switches the editor and the new
 * cell to edit mode, selects the new cell and scrolls to it. Subclasses fix the direction, type
 * and header through the constructor.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.insertCells
import com.intellij.jupyter.core.core.impl.actions.scrollTo
import com.intellij.jupyter.core.core.impl.actions.withCellLinesAndSelection
import com.intellij.jupyter.core.core.impl.actions.RequiresCellViewUpdate
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.DumbAwareAction

open class NotebookInsertCell(protected val direction: ActionDestination,
                              protected val cellType: NotebookCellLines.CellType,
                              protected val customHeader: String? = null,
                              private val initialCellContent: String = ""
) : DumbAwareAction(), JupyterEditorAction, RequiresCellViewUpdate {
  override val actionUpdateThread: ActionUpdateThread get() = ActionUpdateThread.BGT

  override fun update(event: AnActionEvent) {
    with(event.presentation) {
      val editor = NotebookDataContext.getNotebookEditor(event.dataContext)
      // Builds an empty cell only to test that makeCell supports this type and header; a null
      // result disables the action.
      isEnabled = editor?.hasCellSelectionModelSupport == true && NotebookCellLinesEditHelper.get(editor)?.makeCell(
        code = "",
        type = cellType,
        customHeader = customHeader
      ) != null
    }
  }

  override fun actionPerformed(event: AnActionEvent) {
    withCellLinesAndSelection(event) { jupyterEditor, cellLines, selectionModel ->
      val mainPosition = NotebookDataContext.getSelectedCellInterval(event.dataContext)?.ordinal ?: return
      val cellText = NotebookCellLinesEditHelper.get(jupyterEditor)?.makeCell(
        code = initialCellContent,
        type = cellType,
        customHeader = customHeader
      )
      if (cellText == null) return
      val project = event.project ?: return
      // The insertion and the follow-up selection run as one command named after the action text,
      // so undo removes them together.
      WriteCommandAction
        .writeCommandAction(project)
        .withName(templateText)
        .run<Throwable> {
          // Example: with cell 2 selected, UP inserts at index 2 and pushes the old cell to 3,
          // while DOWN inserts at index 3.
          val insertPosition = when (direction) {
            ActionDestination.UP -> mainPosition
            ActionDestination.DOWN -> mainPosition + 1
          }
          val cells = jupyterEditor.document.insertCells(cellLines, cellText, insertPosition)
          // If insertCells returns no cells, the mode, selection and scroll position stay
          // unchanged.
          cells.firstOrNull()?.let { newCell ->
            jupyterEditor.setMode(NotebookEditorMode.EDIT)
            // The new cell sits at the insert position in either direction.
            NotebookCellInlayManager.get(jupyterEditor)?.getCell(insertPosition)?.switchToEditMode()
            selectionModel.selectSingleCell(newCell)
            jupyterEditor.scrollTo(newCell.lines.first, ScrollType.MAKE_VISIBLE)
          }
        }
      // Only when the selected cell was the first one are indices 0 and 1 passed to
      // updateAffectedCells, after the write command has finished.
      if (mainPosition == 0) updateAffectedCells(jupyterEditor, listOf(mainPosition, mainPosition + 1))
      FeatureUsageTracker.getInstance().triggerFeatureUsed("jupyter.add.cell")
    }
  }
}
