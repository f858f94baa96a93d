/*
 * Opens a tool-window tab for a managed Jupyter server when that server starts. It acts only on
 * the JupyterServerStarting state, and only when the controller already has a connection handler.
 * It then hands the handler and server info to the project's tool-window service on the EDT. The
 * calling thread blocks until that setup finishes.
 */
package com.intellij.jupyter.py.connections.managed.toolwindow

import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.jupyter.py.connections.managed.server.JupyterServerProcessListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JupyterServersToolwindowListener : JupyterServerProcessListener {
  override fun serverStateChanged(jupyterServerController: JupyterServerController, newState: JupyterServerState) {
    // Every other state, and a starting server without a connection handler, is ignored.
    if (newState != JupyterServerStarting || jupyterServerController.connectionHandler == null) return

    // This second read is checked again because the guard above does not narrow it; the throw
    // fires only if the handler became null between the two reads.
    val connectionHandler = jupyterServerController.connectionHandler
                            ?: throw IllegalStateException("Connection handler is null")

    val project = (jupyterServerController.serverInfo.module).project
    val config = jupyterServerController.serverInfo
    // This blocks the caller until the tab setup dispatched to the EDT completes.
    runBlockingMaybeCancellable {
      withContext(Dispatchers.EDT) {
        project.getService(JupyterServerToolWindowService::class.java).setupTabInToolbar(connectionHandler, config)
      }
    }
  }
}
