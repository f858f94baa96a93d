/*
 * Opens a dialog for adding a tag to one notebook cell. The action is shown only in a Jupyter
 * editor with cell selection support while the "jupyter.cell.metadata.tags" registry flag is on.
 * When run, it picks the target cell and builds the dialog from that cell's ordinal. If a mouse
 * event triggered it, the dialog is placed at the pointer.
 */
package com.intellij.jupyter.core.core.impl.actions.tags

import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.editor.ui.NotebookCellAddTagDialog
import com.intellij.jupyter.core.fus.JupyterFusAddTagSource
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.registry.Registry
import java.awt.event.MouseEvent

class NotebookCellAddTagAction : NotebookCellLinesWithSelectionActionBase(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun actionPerformed(
    event: AnActionEvent,
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    cellSelection: NotebookCellSelectionModel,
  ) {
    val project = event.project ?: return
    // From a context menu the hovered cell is used. Otherwise only the first selected cell is
    // tagged, even when several are selected.
    val cellInterval = if (event.isFromContextMenu) {
      val dataContext = event.dataContext
      JupyterHelper.getHoveredInterval(dataContext)
    } else cellSelection.selectedCells.firstOrNull()
    // Nothing opens if no cell is hovered or selected.
    cellInterval ?: return
    val dialog = NotebookCellAddTagDialog(project, editor, cellInterval.ordinal, source = JupyterFusAddTagSource.CONTEXT_MENU)
    (event.inputEvent as? MouseEvent)?.let {
      dialog.setLocation(it.locationOnScreen)
    }
    dialog.show()
  }

  override fun update(event: AnActionEvent) {
    // Both conditions must hold; with no Jupyter editor the action is hidden, not just disabled.
    val enabled = event.dataContext
                    .getJupyterEditor()
                    ?.takeIf { it.hasCellSelectionModelSupport } != null &&
                  Registry.`is`("jupyter.cell.metadata.tags", false)
    event.presentation.setEnabledAndVisible(enabled)
  }
}
