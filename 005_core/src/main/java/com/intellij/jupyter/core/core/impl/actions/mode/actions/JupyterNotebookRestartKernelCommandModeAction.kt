/*
 * Limits the kernel restart action to command mode: the inherited update runs first, then enabled
 * and visible are both overwritten by the command-mode check, so the parent's enabled result does
 * not survive.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.jupyter.actions.JupyterRestartKernelAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Restart kernel action that is available in command mode only.
 */
class JupyterNotebookRestartKernelCommandModeAction: JupyterRestartKernelAction() {

  override fun update(event: AnActionEvent) {
    super.update(event)
    event.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(event.dataContext)
  }
}
