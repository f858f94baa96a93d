/*
 * Reacts to managed Jupyter server state changes by releasing servers that have finished: on the
 * finished state it calls the managed servers service's stopOrDetach, and every other state is
 * ignored.
 */
package com.intellij.jupyter.py.connections.managed.server.listener

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.jupyter.py.connections.managed.server.JupyterManagedServersService
import com.intellij.jupyter.py.connections.managed.server.JupyterServerProcessListener

private class JupyterServersServiceListener : JupyterServerProcessListener {

  override fun serverStateChanged(jupyterServerController: JupyterServerController, newState: JupyterServerState) {
    when (newState) {
      is JupyterServerFinished -> {
        val jupyterManagedServersService = JupyterManagedServersService.getInstance()
        // The server is identified by its controller's serverInfo, with TERMINATE as the close
        // confirmation.
        jupyterManagedServersService.stopOrDetach(jupyterServerController.serverInfo, ProcessCloseConfirmation.TERMINATE)
      }
      else -> {}
    }
  }
}
