package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers

/**
 * Interrupts a kernel that runs on a Jupyter server through the server's REST API; applicable to
 * sessions whose server is known.
 */
class JupyterServerKernelInterruptHandler : JupyterKernelInterruptHandler {
  override fun isApplicable(session: JupyterNotebookSession): Boolean =
    JupyterServers.getInstance().getCachedServer(session.connectionParameters) != null

  override suspend fun interrupt(session: JupyterNotebookSession) {
    // Looked up again rather than kept from isApplicable; a server no longer cached means no
    // interrupt is sent.
    val server = JupyterServers.getInstance().getCachedServer(session.connectionParameters) ?: return
    // The interrupt goes by kernel id, not session id.
    server.client.interrupt(session.sessionData.kernelId.id)
  }
}
