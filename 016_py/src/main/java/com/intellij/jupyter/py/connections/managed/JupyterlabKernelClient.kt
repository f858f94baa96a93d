/*
 * Connects the kernel of one JupyterServer session to the generic kernel-client interface. The
 * kernel websocket is opened through the server's client, using the kernel and session ids from
 * JupyterSessionData. dispose returns early while the project is closing, when the server is not a
 * JupyterlabServer, or when its cached connection status is Disposed, Failed or NotStarted.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.executor.kernel.client.JupyterKernelClient
import com.intellij.jupyter.core.executor.kernel.session.restore.JupyterExecutionProjectClosingListener
import com.intellij.jupyter.core.jupyter.connections.client.JupyterClient
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.py.connections.server.JupyterlabServer
import com.intellij.openapi.project.Project

class JupyterlabKernelClient(
  val project: Project,
  val server: JupyterServer,
  val sessionData: JupyterSessionData,
) : JupyterKernelClient {

  /**
   * Read once at construction, so later changes to server.client are not seen by this instance.
   */
  private val serverClient: JupyterClient = server.client

  override fun createWebSocketClientForKernel(
    onMessage: (JupyterMessage) -> Unit,
    onClose: (Int, String, Boolean) -> Unit,
  ): JupyterKernelCommunicationClient? =
    serverClient.createWebSocketClientForKernel(sessionData.kernelId.id, sessionData.sessionId.id, onMessage, onClose)

  override fun dispose() {
    // The closing-project check comes before the server-type and status checks.
    if (with(JupyterExecutionProjectClosingListener) { project.isProjectClosing }) return
    val jupyterLabServer = server as? JupyterlabServer ?: return
    // The when is exhaustive over the statuses; Failed and Success are matched with is because
    // they are types, not single objects.
    when (jupyterLabServer.client.cachedConnectionStatus) {
      JupyterConnectionStatus.Disposed -> return
      is JupyterConnectionStatus.Failed -> return
      JupyterConnectionStatus.NotStarted -> return
      is JupyterConnectionStatus.Success -> {}
    }
  }
}
