/*
 * Restarts the notebook kernel and then runs JupyterClearOutputsAction with the same event. Update
 * runs on a background thread and leaves availability to checkKernelAvailable. actionPerformed
 * does nothing when the context has no Jupyter editor.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class JupyterRestartKernelClearOutputsAction : AnAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.checkKernelAvailable()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val context = e.dataContext
    val editor = getJupyterEditor(context) ?: return
    editor.restartKernelAndLaunchAction(makeActionLaunchData(JupyterClearOutputsAction::class, e))
  }
}
