/*
 * Restarts the kernel of the notebook editor found in the event's data context, then launches the
 * clear-outputs action on it.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class JupyterRestartKernelClearOutputsAction : AnAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.checkKernelAvailable()
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Returns silently when the data context holds no Jupyter editor.
    val jupyterEditor = e.dataContext.getJupyterEditor() ?: return
    jupyterEditor.restartKernelAndLaunchAction(makeActionLaunchData(JupyterClearOutputsAction::class, e))
  }
}
