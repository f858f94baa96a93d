/*
 * Opens the customization dialog for the cell floating toolbar group named by ID. The dialog title
 * comes from a bundle key built from ID, which here is
 * group.JupyterCodeCellToolbarCustomizeActionsGroup.text.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.ide.ui.customization.CustomizationUtil
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class JupyterCustomizeCellFloatingToolbarAction : DumbAwareAction() {
  companion object {
    const val ID: String = "JupyterCodeCellToolbarCustomizeActionsGroup"
  }

  /**
   * Updates for this action run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val dialog = CustomizationUtil.createCustomizeGroupDialog(
      e.project,
      ID,
      JupyterBundle.message("group.${ID}.text"),
      null
    )
    dialog.show()
  }
}
