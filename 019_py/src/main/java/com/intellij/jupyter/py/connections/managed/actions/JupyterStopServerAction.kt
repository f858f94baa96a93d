/*
 * Stops or detaches the managed Jupyter server from the action's context, passing TERMINATE as the
 * close decision. It is enabled only while that server reports itself started, the inverse of the
 * start action's check. It does nothing when the event carries no server info.
 */
package com.intellij.jupyter.py.connections.managed.actions

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.py.connections.managed.server.getJupyterManagedServerInfo
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterStopServerAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val managedServerInfo = e.getJupyterManagedServerInfo() ?: return
    JupyterManagedServerExecutionServiceProvider.getInstance().stopOrDetach(managedServerInfo, ProcessCloseConfirmation.TERMINATE)
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.getJupyterManagedServerInfo()?.isJupyterServerStarted ?: false
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
