/*
 * When a managed Jupyter server finishes, asks the application-level JupyterManagedServersService
 * to stop or detach that server, with TERMINATE as the close confirmation. Every other state
 * returns early.
 */
package com.intellij.jupyter.py.connections.managed.server.listener

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.jupyter.py.connections.managed.server.JupyterManagedServersService
import com.intellij.jupyter.py.connections.managed.server.JupyterServerProcessListener
import com.intellij.openapi.application.ApplicationManager

private class JupyterServersServiceListener : JupyterServerProcessListener {
  override fun serverStateChanged(jupyterServerController: JupyterServerController, newState: JupyterServerState) {
    when (newState) {
      is JupyterServerFinished -> {}
      else -> return
    }

    val serviceClass = JupyterManagedServersService::class.java
    // A missing service is fatal here: the RuntimeException names the service class, its
    // classloader and the current client id, which may be null.
    val jupyterManagedServersService = ApplicationManager.getApplication().getService(serviceClass)
                                       ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})")
    // The server is identified to the service only by its serverInfo.
    jupyterManagedServersService.stopOrDetach(jupyterServerController.serverInfo, ProcessCloseConfirmation.TERMINATE)
  }
}
