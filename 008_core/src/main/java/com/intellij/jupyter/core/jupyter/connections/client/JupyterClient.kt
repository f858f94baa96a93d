/*
 * Defines what a Jupyter server client offers: connecting, the default and available kernel specs,
 * creating, listing and deleting sessions, interrupting and restarting kernels, and opening a
 * message channel to one kernel. Most operations are suspend functions. The default connect and
 * cachedConnectionStatus both report Success(null), so an implementation that does not override
 * them always looks connected. listSessions is a blocking wrapper around listSessionsAsync.
 */
package com.intellij.jupyter.core.jupyter.connections.client

import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.CachingFileContentsApi
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project

interface JupyterClient {
  val fileContentsApi: CachingFileContentsApi
  val cachedConnectionStatus: JupyterConnectionStatus get() = JupyterConnectionStatus.Success(null)
  val defaultKernel: JupyterKernelSpec?
  val kernels: List<JupyterKernelSpec>?

  suspend fun connect(force: Boolean = false): JupyterConnectionStatus = JupyterConnectionStatus.Success(null)

  fun getKernelSpec(kernelName: String): JupyterKernelSpec

  /**
   * Blocks the calling thread until listSessionsAsync returns, and runBlockingMaybeCancellable
   * lets that wait be cancelled along with the caller's job or progress.
   */
  fun listSessions(context: HttpSession.Request.Context = HttpSession.Request.Context()): List<JupyterSessionData> {
    return runBlockingMaybeCancellable {
      listSessionsAsync(context)
    }
  }

  suspend fun listSessionsAsync(context: HttpSession.Request.Context = HttpSession.Request.Context()): List<JupyterSessionData>

  suspend fun createSession(project: Project, kernelName: String, notebookPath: String): JupyterSessionData

  suspend fun deleteSession(sessionId: String): Unit

  suspend fun interrupt(kernelId: String): Unit

  suspend fun restart(kernelId: String): Unit

  suspend fun updateKernels(): Unit

  @Throws(JupyterRestClientErrorResponseException::class)
  fun createWebSocketClientForKernel(kernelId: String, sessionId: String, onMessage: (JupyterMessage) -> Unit, onClose: (code: Int, reason: String, remote: Boolean) -> Unit): JupyterKernelCommunicationClient?
}
