/*
 * Action that ends the managed Jupyter server named by the event context through the shared
 * servers service, always passing TERMINATE rather than detaching, and enabled only while that
 * server reports it has started.
 */
package com.intellij.jupyter.py.connections.managed.actions

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.py.connections.managed.server.JupyterManagedServersService
import com.intellij.jupyter.py.connections.managed.server.getJupyterManagedServerInfo
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class JupyterStopServerAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val managedServerInfo = e.getJupyterManagedServerInfo() ?: return
    JupyterManagedServersService.getInstance().stopOrDetach(managedServerInfo, ProcessCloseConfirmation.TERMINATE)
  }

  override fun update(e: AnActionEvent) {
    // Null server info is not equal to true, so the action is disabled when no server is in
    // context.
    e.presentation.isEnabled = e.getJupyterManagedServerInfo()?.isJupyterServerStarted() == true
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
