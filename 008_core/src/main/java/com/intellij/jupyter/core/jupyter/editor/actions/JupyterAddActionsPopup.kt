/*
 * Action group whose update first runs the base group logic, then overrides it so the group is
 * enabled and visible only in DataSpell.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAware
import com.intellij.util.PlatformUtils

class JupyterAddActionsPopup : DefaultActionGroup(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update is called off the UI thread.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.setEnabledAndVisible(PlatformUtils.isDataSpell())
  }
}
