/*
 * Action that asks the shared managed-servers service to start, or reuse, the Jupyter server named
 * by the event context, enabled only while that server is not yet started.
 */
package com.intellij.jupyter.py.connections.managed.actions

import com.intellij.jupyter.py.connections.managed.server.JupyterManagedServersService
import com.intellij.jupyter.py.connections.managed.server.getJupyterManagedServerInfo
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class JupyterStartServerAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val managedServerInfo = e.getJupyterManagedServerInfo() ?: return
    JupyterManagedServersService.getInstance().getOrStartServer(managedServerInfo)
  }

  override fun update(e: AnActionEvent) {
    // Without server info the left side is null, and null == false is false, so the action stays
    // disabled.
    e.presentation.isEnabled = e.getJupyterManagedServerInfo()?.isJupyterServerStarted() == false
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
