/*
 * Offers an action that opens a dialog for adding a tag to one notebook cell, and shows it only
 * while the registry flag "jupyter.cell.metadata.tags" is on. The target cell is the hovered
 * interval when the action comes from the context menu, and otherwise the first selected cell. If
 * a mouse event triggered it, the dialog opens at that pointer position.
 */
package com.intellij.jupyter.core.core.impl.actions.tags

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.editor.ui.NotebookCellAddTagDialog
import com.intellij.jupyter.core.fus.JupyterFusAddTagSource
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.registry.Registry
import java.awt.event.MouseEvent

internal class NotebookCellAddTagAction : NotebookCellLinesWithSelectionActionBase(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun actionPerformed(
    event: AnActionEvent,
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    cellSelection: NotebookCellSelectionModel,
  ) {
    val project = event.project ?: return
    // From the context menu, the cell under the pointer wins over the current selection.
    val interval = if (event.isFromContextMenu) {
      JupyterHelper.getHoveredInterval(event.dataContext)
    }
    else cellSelection.selectedCells.firstOrNull()
    // If no hovered or selected cell is found, no dialog is shown.
    interval ?: return

    // The interval's ordinal serves as the cell index for the dialog.
    val dialog = NotebookCellAddTagDialog(project, editor, interval.ordinal, JupyterFusAddTagSource.CONTEXT_MENU)
    val inputEvent = event.inputEvent
    if (inputEvent is MouseEvent) {
      dialog.location = inputEvent.locationOnScreen
    }
    dialog.show()
  }


  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      // The flag defaults to false, so the action is disabled and hidden unless the registry
      // enables it.
      addEnabledAndVisibleProvider { _, _ -> Registry.`is`("jupyter.cell.metadata.tags", false) }
    }
  }
}
