/*
 * Declares what a Jupyter server client offers: starting kernels, reading kernel specs, managing
 * sessions, interrupting and restarting kernels, uploading and checking files, and reporting
 * server versions. Kernel ids from startKernel have the type that interrupt, restart and
 * createWebSocketClientForKernel take. Session listing has a blocking form that only runs the
 * suspending form, so implementers need not supply listSessions themselves.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.CachingFileContentsApi
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Version
import java.nio.file.Path

interface JupyterClient {
  /**
   * The result is null if the kernel creation was canceled by the user.
   */
  fun startKernel(project: Project, kernelName: String, notebookPath: Path): JupyterKernelId?

  val fileContentsApi: CachingFileContentsApi
  fun getKernelSpecs(): List<JupyterKernelSpec>

  fun getKernelSpec(kernelName: String): JupyterKernelSpec
  fun getDefaultKernelSpec(): String?

  @Throws(JupyterRestClientErrorResponseException::class)
  fun createWebSocketClientForKernel(kernelId: JupyterKernelId, sessionId: JupyterNotebookSessionId,
                                     onMessage: (JupyterMessage) -> Unit): JupyterKernelCommunicationClient

  /**
   * Blocks the calling thread on listSessionsAsync through runBlockingMaybeCancellable and passes
   * the same context, which is a new default Context when the caller gives none.
   */
  fun listSessions(context: HttpSession.Request.Context = HttpSession.Request.Context()): List<JupyterSessionData> =
    @Suppress("RAW_RUN_BLOCKING")
    runBlockingMaybeCancellable {
      listSessionsAsync(context)
    }
  suspend fun listSessionsAsync(context: HttpSession.Request.Context = HttpSession.Request.Context()): List<JupyterSessionData>
  fun createSession(project: Project, kernelName: String, notebookPath: String): JupyterSessionData
  fun deleteSession(sessionId: JupyterNotebookSessionId)
  fun interrupt(kernelId: JupyterKernelId)
  fun restart(kernelId: JupyterKernelId)

  /**
   * @return the uploaded file URI or null if uploading failed. The result can't be null if the file already exists on the server.
   */
  suspend fun uploadFile(filePath: String, content: ByteArray): String?

  enum class VersionKind {
    // Names the server component that a version belongs to, in the pairs from getServerVersions.
    Hub, Lab, Notebook
  }

  suspend fun getServerVersions(): Iterable<Pair<VersionKind, Version>>

  /**
   * Relative path on the server.
   */
  suspend fun isFileExists(filePath: String): Boolean
}
