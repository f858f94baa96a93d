/*
 * Public command-mode variant of the inherited kernel interrupt action, shown and enabled only
 * when the shared command-mode check passes.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.jupyter.connections.action.JupyterInterruptKernelAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Interrupt kernel
 *
 * @see [com.intellij.jupyter.core.jupyter.connections.action.JupyterInterruptKernelAction]
 */
class JupyterNotebookInterruptKernelCommandModeAction : JupyterInterruptKernelAction() {

  /**
   * Any enablement condition in the base update is replaced by the helper's value.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
