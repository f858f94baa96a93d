/*
 * Manages one connection to a Jupyter server: it owns a REST client, a health checker and a
 * file-contents API, and all three are disposed together with it. connect() is guarded by a mutex.
 * It runs the REST handshake, loads the kernel specs and turns the outcome into a connection
 * status. Every status change fires a listener that starts background work and broadcasts the new
 * status. Session, kernel and file calls pass through withCheckConnectionOnException, so they fail
 * until a connect() has succeeded. A REST failure in any of them starts a background re-check that
 * can flip the status to Failed.
 */
package com.intellij.jupyter.core.jupyter.connections.client

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.rest.JupyterRestClient
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterConnectionError
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.CachingFileContentsApi
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.JupyterFsClientImpl
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileFormat
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileType
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.httpToWs
import com.intellij.jupyter.core.jupyter.connections.http.resolveURIPath
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientException
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Version

import java.net.URI

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.apache.http.client.utils.URIBuilder

/**
 * The client is Disposable.Default, so children registered against it are released when the client
 * is disposed.
 */
class JupyterClientImpl(
  val connectionParameters: JupyterConnectionParameters,
) : JupyterClient, Disposable.Default {

  /**
   * Built from the connection's HTTP parameters and tied to this client's lifetime through
   * Disposer.
   */
  internal val restClient: JupyterRestClient = JupyterRestClient(connectionParameters.httpParams)
    .also { Disposer.register(this, it) }
  /**
   * Receives this client itself and is disposed along with it.
   */
  internal val healthChecker: JupyterConnectionHealthChecker = JupyterConnectionHealthChecker(this)
    .also { Disposer.register(this, it) }

  /**
   * Serialises connect() and checkConnection() so that two status updates cannot interleave.
   */
  private val connectionMutex = Mutex()
  /**
   * Starts as NotStarted. Each set() triggers the afterChange listener registered in init.
   */
  private val connectionStatus: AtomicProperty<JupyterConnectionStatus> = AtomicProperty(JupyterConnectionStatus.NotStarted)
  override val fileContentsApi: CachingFileContentsApi = JupyterFsClientImpl(this).also {
    Disposer.register(this, it)
  }

  val uri: URI
    get() = restClient.baseURI

  /**
   * Stays null until initKernels succeeds. It is also null when the server's default kernel name
   * matches none of the listed specs.
   */
  override var defaultKernel: JupyterKernelSpec? = null
    private set
  /**
   * Null before the first successful connect. After that it holds the last list returned by the
   * server.
   */
  override var kernels: List<JupyterKernelSpec>? = null
    private set

  override val cachedConnectionStatus: JupyterConnectionStatus
    get() = connectionStatus.get()

  init {
    Disposer.register(this, restClient)
    // Runs on every real status change. Both the background closure and the event broadcast
    // receive the new status.
    connectionStatus.afterChange { status ->
      launchBackground(JupyterClientImplClosure1x1(this, status))
      JupyterConnectionEvents.sendConnectionStatus(connectionParameters, status)
    }
  }

  /**
   * Broadcasts NotStarted directly rather than setting connectionStatus, so the afterChange
   * listener does not fire on disposal.
   */
  override fun dispose() {
    launchBackground {
      JupyterConnectionEvents.sendConnectionStatus(connectionParameters, JupyterConnectionStatus.NotStarted)
    }
  }

  /**
   * If the status is already Success and force is false, the cached status is returned without any
   * network call. Otherwise the REST connect and the kernel load both run inside runCatching, so a
   * failure in either one yields Failed.
   */
  override suspend fun connect(force: Boolean): JupyterConnectionStatus = connectionMutex.withLock {
    if (cachedConnectionStatus is JupyterConnectionStatus.Success && !force) {
      // no need to retry
      cachedConnectionStatus
    }
    else {
      val status = updateStatus(runCatching {
        val version = restClient.connect()
        initKernels()
        version
      })

      JupyterConnectionsCollector.logClientConnect(status, connectionParameters)

      status
    }
  }

  /**
   * Does nothing unless the status is currently Success. A failed version fetch moves the status
   * to Failed, and after that only connect() can restore Success.
   */
  suspend fun checkConnection() = connectionMutex.withLock {
    if (cachedConnectionStatus is JupyterConnectionStatus.Success) {
      updateStatus(runCatching { restClient.getVersion() })
    }
  }

  override fun getKernelSpec(kernelName: String): JupyterKernelSpec {
    // Throws IllegalStateException if kernels is still null or no spec has this name. With
    // duplicate names, the first match wins.
    return checkNotNull(kernels?.firstOrNull { it.name == kernelName }) { "No kernel with name $kernelName" }
  }

  override suspend fun listSessionsAsync(context: HttpSession.Request.Context): List<JupyterSessionData> = withCheckConnectionOnException {
    restClient.getSessionsAsync(context)
  }

  override suspend fun createSessionData(
    project: Project,
    kernelName: String,
    notebookPath: String,
  ): JupyterSessionData = withCheckConnectionOnException(JupyterClientImplCreateSessionDataClosure2(notebookPath, this, kernelName))

  override suspend fun deleteSession(sessionId: String) = withCheckConnectionOnException {
    restClient.deleteSession(sessionId)
  }

  override suspend fun interrupt(kernelId: String) = withCheckConnectionOnException {
    restClient.interruptKernel(kernelId)
  }

  override suspend fun restart(kernelId: String) = withCheckConnectionOnException {
    restClient.restartKernel(kernelId)
  }

  @Throws(JupyterRestClientErrorResponseException::class)
  override fun createWebSocketClientForKernel(
    kernelId: String,
    sessionId: String,
    onMessage: (message: JupyterMessage) -> Unit,
    onClose: (code: Int, reason: String, remote: Boolean) -> Unit,
  ): JupyterKernelCommunicationClient {
    // The status is checked directly here instead of through withCheckConnectionOnException, so a
    // failure in this call does not start a background connection check.
    if (cachedConnectionStatus !is JupyterConnectionStatus.Success) {
      error("Can't create WebSocket client for kernel ${JupyterKernelId(kernelId)}. Connection status is ${cachedConnectionStatus::class.java.simpleName}")
    }

    return restClient.createWebSocketClient(getWebSocketUri(uri, kernelId), onMessage, onClose)
  }

  /**
   * initKernels assigns its fields only after the REST call returns, so a failed refresh keeps the
   * previous kernels and defaultKernel.
   */
  override suspend fun updateKernels() = withCheckConnectionOnException {
    initKernels()
  }

  suspend fun uploadWithTextContent(
    path: String,
    fileType: JupyterFsFileType,
    textContent: String?,
    format: JupyterFsFileFormat?,
    chunk: Int? = null,
  ): JupyterFileInfo = withCheckConnectionOnException {
    restClient.uploadWithTextContent(path, fileType, textContent, format, chunk)
  }

  suspend fun getContent(path: String, content: Boolean): JupyterFileInfo = withCheckConnectionOnException {
    restClient.getContent(path, content)
  }

  suspend fun deleteContent(path: String): Unit = withCheckConnectionOnException {
    restClient.deleteContent(path)
  }

  suspend fun renameFile(oldPath: String, newPath: String, allowDelete: Boolean = true): JupyterFileInfo = withCheckConnectionOnException {
    restClient.renameFile(oldPath, newPath, allowDelete)
  }

  suspend fun copy(originalPath: String, targetPath: String): JupyterFileInfo = withCheckConnectionOnException {
    restClient.copy(originalPath, targetPath)
  }
  suspend fun createDirectory(path: String): JupyterFileInfo = withCheckConnectionOnException {
    restClient.createDirectory(path)
  }

  /**
   * Runs [action] only while connected; a REST failure triggers a connection check in the background.
   */
  internal suspend fun <T> withCheckConnectionOnException(action: suspend () -> T): T {
    try {
      // Calls are rejected up front while the status is NotStarted or Failed, before any request
      // is sent.
      if (cachedConnectionStatus !is JupyterConnectionStatus.Success) {
        val errorMessage = JupyterRemoteBundle.message("connection.error.not.connected")
        throw JupyterConnectionError(errorMessage, cause = null)
      }

      return action()
    }
    catch (e: JupyterRestClientException) {
      // The check runs in the background and is not awaited, so the original exception is rethrown
      // at once. checkConnection takes the mutex itself.
      launchBackground {
        checkConnection()
      }
      throw e
    }
  }

  private suspend fun initKernels() {
    // Kernels and the default name come from a single REST call, so the two are consistent with
    // each other.
    val (kernels, defaultKernelName) = restClient.getKernelsAndDefault()
    this.kernels = kernels
    // Example: specs [python3, ir] with default "python3" give defaultKernel python3. A default of
    // "julia" would give null.
    defaultKernel = kernels.firstOrNull { it.name == defaultKernelName }
  }

  private fun updateStatus(result: Result<Version>): JupyterConnectionStatus {
    val status = result.fold(
      onSuccess = { JupyterConnectionStatus.Success(it) },
      onFailure = { JupyterConnectionStatus.Failed(it) },
    )

    // Skipping equal statuses means listeners and events fire only on an actual change, as judged
    // by the status classes' equals.
    if (status != cachedConnectionStatus) {
      connectionStatus.set(status)
    }

    return status
  }

  companion object {
    /**
     * URIBuilder keeps the host, port and query of the converted base URI. Only the path is
     * replaced: the base URI's path is combined with /api/kernels/<kernelId>/channels. Example:
     * kernel id abc gives a path ending in /api/kernels/abc/channels.
     */
    fun getWebSocketUri(uri: URI, kernelId: String): URI {
      return with(URIBuilder(uri.httpToWs())) {
        path = uri.path.resolveURIPath("/api/kernels/${kernelId}/channels")
        build()
      }
    }
  }

  /**
   * Only the base URI is shown, not the connection status or kernels.
   */
  override fun toString(): String {
    return "${this::class.java.simpleName}(uri=$uri)"
  }
}
