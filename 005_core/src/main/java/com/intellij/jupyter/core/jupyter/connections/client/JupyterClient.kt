/*
 * Defines what a Jupyter server client offers: connecting, looking up kernel specs, managing
 * sessions, interrupting and restarting kernels, and opening a web socket to a kernel. The default
 * connection members report success without attempting a connection and hold no connection object,
 * so an implementation that needs real connection handling must override both connect and
 * cachedConnectionStatus. listSessions is a blocking wrapper over listSessionsAsync, so an
 * implementation supplies only the suspending version.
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
    /**
     * The default is a fixed Success with a null connection, whatever has happened before.
     */
    val cachedConnectionStatus: JupyterConnectionStatus
        get() = JupyterConnectionStatus.Success(connection = null)

    /**
     * The default ignores force and returns the same Success with a null connection as
     * cachedConnectionStatus.
     */
    suspend fun connect(force: Boolean = false): JupyterConnectionStatus {
        return JupyterConnectionStatus.Success(connection = null)
    }

    fun getKernelSpec(kernelName: String): JupyterKernelSpec
    /**
     * Blocks the calling thread until listSessionsAsync returns, and each call without an argument
     * gets a new default Context.
     */
    fun listSessions(context: HttpSession.Request.Context = HttpSession.Request.Context()): List<JupyterSessionData> =
        runBlockingMaybeCancellable { listSessionsAsync(context) }
    suspend fun listSessionsAsync(context: HttpSession.Request.Context = HttpSession.Request.Context()): List<JupyterSessionData>
    suspend fun createSessionData(project: Project, kernelName: String, notebookPath: String): JupyterSessionData
    suspend fun deleteSession(sessionId: String)
    suspend fun interrupt(kernelId: String)
    suspend fun restart(kernelId: String)
    suspend fun updateKernels()
    val defaultKernel: JupyterKernelSpec?
    val kernels: List<JupyterKernelSpec>?

    @Throws(JupyterRestClientErrorResponseException::class)
    fun createWebSocketClientForKernel(
        kernelId: String,
        sessionId: String,
        onMessage: (JupyterMessage) -> Unit,
        onClose: (Int, String, Boolean) -> Unit,
    ): JupyterKernelCommunicationClient?
}
