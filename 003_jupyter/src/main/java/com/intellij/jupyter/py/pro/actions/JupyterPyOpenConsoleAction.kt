/*
 * An action that opens the Jupyter console for the notebook in the current editor. A managed
 * server opens the console directly, and a configured server first passes the base class's server
 * check. It is marked backend-only, and it is visible and enabled exactly when the base class
 * reports that a console can be created.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.py.jupyterConsole.actions.JupyterBaseConsoleAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification

internal class JupyterPyOpenConsoleAction : JupyterBaseConsoleAction(), ActionRemoteBehaviorSpecification.BackendOnly {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.editor ?: return
    val notebookVirtualFile = editor.notebookFile ?: return

    val currentServerConfig = getCurrentServerConfig(e)
    // The open is recorded before the server check runs, so it is counted even when a configured
    // server's check does not lead to opening.
    JupyterFeaturesCollector.onConsoleOpen()

    when (currentServerConfig) {
      is JupyterManagedServerConfig -> {
        openConsole(project, notebookVirtualFile)
      }
      is JupyterConfiguredServerConfig -> {
        executeWithServerCheck(currentServerConfig, project) {
          openConsole(project, notebookVirtualFile)
        }
      }
      null -> error("No Jupyter server config found")
    }
  }

  override fun update(e: AnActionEvent) {
    e.presentation.setEnabledAndVisible(canCreateConsole(e))
  }
}
