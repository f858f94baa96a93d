/*
 * Opens the add-tag dialog for the notebook cell whose below-cell panel triggered it. The action
 * is visible only while the tags registry flag is on. update toggles the presentation from that
 * flag on a background thread. actionPerformed needs a project, an editor and a context component
 * that is the below-cell panel, and reads the cell number from that panel.
 */
package com.intellij.jupyter.core.core.impl.actions.tags

import com.intellij.jupyter.core.editor.ui.NotebookCellAddTagDialog
import com.intellij.jupyter.core.fus.JupyterFusAddTagSource
import com.intellij.jupyter.core.jupyter.helper.contextComponent
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.notebooks.ui.visualization.NotebookBelowCellDelimiterPanel
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.registry.Registry

// Action of the 'Add tag' button in the panel below a cell; opens the add-tag dialog for that cell.
internal class NotebookCellAddTagInlayAction : AnAction() {
  /**
   * update only reads a registry value, so it can run on the background update thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(event: AnActionEvent) {
    // Defaults to false, so the action stays hidden and disabled unless the
    // 'jupyter.cell.metadata.tags' key is set.
    val isEnabled = Registry.`is`("jupyter.cell.metadata.tags", false)
    event.presentation.setEnabledAndVisible(isEnabled)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.getProject() ?: return
    val editor = e.editor ?: return
    val menuItem = e.contextComponent ?: return
    // Any other context component makes the action do nothing, because only this panel supplies a
    // cell number.
    if (menuItem !is NotebookBelowCellDelimiterPanel) return
    val cellNum = menuItem.getCellNum()

    // The source value records that the dialog was opened from the inlay button.
    val dialog = NotebookCellAddTagDialog(project, editor, cellNum, JupyterFusAddTagSource.INLAY_BUTTON)
    dialog.show()
  }
}
