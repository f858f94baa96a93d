/*
 * Starts the managed Jupyter server that the action's context names. It reads the server info from
 * the event and looks up its saved connection config by id. Only a managed-server config is handed
 * to the execution service to start. update enables the action only when server info is present
 * and that server is not yet started.
 */
package com.intellij.jupyter.py.connections.managed.actions

import com.intellij.jupyter.py.connections.managed.server.getJupyterManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterStartServerAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val serverInfo = e.getJupyterManagedServerInfo() ?: return
    // A missing config, or one of another kind, makes the action silently do nothing.
    val config = JupyterConnectionSettingsManager.getInstance().getConfig(serverInfo.configId) as? JupyterManagedServerConfig ?: return
    JupyterManagedServerExecutionServiceProvider.getInstance().startManagedServer(serverInfo, config)
  }

  override fun update(e: AnActionEvent) {
    // No server info leaves the chain null, which falls back to false, so the action stays
    // disabled.
    e.presentation.isEnabled = e.getJupyterManagedServerInfo()?.isJupyterServerStarted?.not() ?: false
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // BGT makes the platform call update on a background thread.
    return ActionUpdateThread.BGT
  }
}
