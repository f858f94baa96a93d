/*
 * Connects a notebook session to a kernel hosted by a Jupyter server, through that server's client
 * manager. createWebSocketClientForKernel passes the kernel and session ids from the session data,
 * together with the caller's message and close callbacks, to the manager, which may return no
 * client. dispose performs a series of early-exit checks: when the project is closing, when the
 * server is not a JupyterlabServer, or for each listed connection status.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.executor.kernel.client.JupyterKernelClient
import com.intellij.jupyter.core.jupyter.connections.client.JupyterClientManager
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.utils.JupyterSuspendDisposer
import com.intellij.jupyter.py.connections.server.JupyterlabServer
import com.intellij.openapi.project.Project

class JupyterlabKernelClient(
  val project: Project,
  val server: JupyterServer,
  val sessionData: JupyterSessionData,
) : JupyterKernelClient {

  /**
   * This is read once, at construction, so later socket creation reuses the same manager instance.
   */
  private val serverClient: JupyterClientManager = server.client

  override fun createWebSocketClientForKernel(
    onMessage: (JupyterMessage) -> Unit,
    onClose: (closeCode: Int, reason: String, remote: Boolean) -> Unit,
  ): JupyterKernelCommunicationClient? {
    // The order is kernel id then session id, and both callbacks are passed through unchanged.
    return serverClient.createWebSocketClientForKernel(
      sessionData.kernelId,
      sessionData.sessionId,
      onMessage,
      onClose
    )
  }

  override fun dispose() {
    // This check comes first, so nothing else is examined while the project is shutting down.
    if (JupyterSuspendDisposer.isProjectClosing(project)) return

    val server = this.server as? JupyterlabServer ?: return
    val status = server.client.cachedConnectionStatus
    when (status) {
      JupyterConnectionStatus.Disposed -> return
      is JupyterConnectionStatus.Failed -> return
      JupyterConnectionStatus.NotStarted -> return
      is JupyterConnectionStatus.Success -> Unit
    }
  }
}
