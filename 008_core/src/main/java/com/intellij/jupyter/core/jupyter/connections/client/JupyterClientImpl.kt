/*
 * Wraps one Jupyter server connection: it keeps the connection status and the kernel specs, and
 * passes session, kernel and file operations to a REST client. connect and checkConnection run
 * under one mutex and change the status only through updateStatus, whose listener publishes each
 * new status in the background. Every other server operation goes through
 * withCheckConnectionOnException, so connect must first reach Success or those calls throw
 * JupyterConnectionError. A REST failure launches a background re-check of the connection and then
 * rethrows. Health checker, REST client and file system client are registered as children of this
 * Disposable.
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

class JupyterClientImpl(val connectionParameters: JupyterConnectionParameters) : JupyterClient, Disposable.Default {
  private val httpParameters = connectionParameters.httpParams
  val uri: URI = httpParameters.baseUrl
  /**
   * Written only by initKernels, so it is null until a connect succeeds, and stays null if the
   * server's default name matches no returned spec.
   */
  override var defaultKernel: JupyterKernelSpec? = null
    private set
  override var kernels: List<JupyterKernelSpec>? = null
    private set
  /**
   * Receives this client before the init block runs, and is registered for disposal together with
   * it.
   */
  internal val healthChecker = JupyterConnectionHealthChecker(this)

  /**
   * Keeps connect and checkConnection from running at the same time, so two handshakes or probes
   * cannot interleave their status updates.
   */
  private val connectionMutex = Mutex()
  internal val restClient = JupyterRestClient(params = httpParameters, connectionParameters = connectionParameters)
  /**
   * Starts as NotStarted and is set only inside updateStatus; the afterChange listener in init
   * reacts to each set.
   */
  private val connectionStatus = AtomicProperty<JupyterConnectionStatus>(JupyterConnectionStatus.NotStarted)

  private val fsClient = JupyterFsClientImpl(this)
  override val fileContentsApi: CachingFileContentsApi
    get() = fsClient

  init {
    Disposer.register(this, healthChecker)
    Disposer.register(this, restClient)
    Disposer.register(this, fsClient)
    Disposer.register(this, restClient)
    // Runs after each stored status change: it launches a background task with the new status and
    // sends a connection event for these parameters.
    connectionStatus.afterChange {
      launchBackground(JupyterClientImplClosure1x1(this, it))
      JupyterConnectionEvents.sendConnectionStatus(connectionParameters, it)
    }
  }

  override val cachedConnectionStatus: JupyterConnectionStatus
    get() = connectionStatus.get()

  /**
   * Does not change connectionStatus; it only broadcasts NotStarted, so cachedConnectionStatus
   * keeps its last value after disposal.
   */
  override fun dispose() {
    launchBackground {
      JupyterConnectionEvents.sendConnectionStatus(connectionParameters, JupyterConnectionStatus.NotStarted)
    }
  }

  /**
   * With status Success and force false, the cached status comes back without a request; otherwise
   * the version call and kernel loading run, and any exception from either becomes Failed.
   */
  override suspend fun connect(force: Boolean): JupyterConnectionStatus {
    return connectionMutex.withLock {
      if (cachedConnectionStatus is JupyterConnectionStatus.Success && !force) cachedConnectionStatus
      else {
        val result = runCatching {
          val version = restClient.connect()
          initKernels()
          version
        }
        // The collector is called on every non-cached attempt, even when the resulting status
        // equals the previous one.
        updateStatus(result).also {
          JupyterConnectionsCollector.logClientConnect(it, connectionParameters)
        }
      }
    }
  }

  /**
   * Only a Success status is re-probed with a version request, and a failure turns it into Failed.
   * NotStarted, Disposed and Failed are left as they are, so leaving Failed needs a new connect.
   */
  suspend fun checkConnection() {
    connectionMutex.withLock {
      when (cachedConnectionStatus) {
        is JupyterConnectionStatus.Success -> runCatching { restClient.getVersion() }.let(::updateStatus)
        JupyterConnectionStatus.NotStarted, JupyterConnectionStatus.Disposed,
        is JupyterConnectionStatus.Failed -> cachedConnectionStatus
      }
    }
  }

  /**
   * Throws IllegalStateException both when kernels were never loaded (null) and when no spec has
   * this name.
   */
  override fun getKernelSpec(kernelName: String): JupyterKernelSpec {
    return kernels
             ?.find { it.name == kernelName }
           ?: error("No kernel with name $kernelName")
  }

  override suspend fun listSessionsAsync(context: HttpSession.Request.Context) = withCheckConnectionOnException {
    restClient.getSessionsAsync(context)
  }

  override suspend fun createSession(project: Project, kernelName: String, notebookPath: String) = withCheckConnectionOnException {
    restClient.postSession(kernelName, notebookPath)
  }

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
    onMessage: (JupyterMessage) -> Unit,
    onClose: (code: Int, reason: String, remote: Boolean) -> Unit,
  ): JupyterKernelCommunicationClient {
    // Unlike the REST wrappers, this check throws IllegalStateException rather than
    // JupyterConnectionError, and it starts no background re-check.
    if (cachedConnectionStatus !is JupyterConnectionStatus.Success)
      error("Can't create WebSocket client for kernel ${kernelId}. Connection status is ${cachedConnectionStatus::class.java.simpleName}")
    return restClient.createWebSocketClient(getWebSocketUri(uri, JupyterKernelId(kernelId)), onMessage, onClose)
  }

  /**
   * Replaces the kernel list and default kernel, and requires a Success status first.
   */
  override suspend fun updateKernels() {
    withCheckConnectionOnException {
      initKernels()
    }
  }

  suspend fun uploadWithTextContent(
    path: String,
    fileType: JupyterFsFileType,
    textContent: String?,
    format: JupyterFsFileFormat?,
    chunk: Int? = null,
  ): JupyterFileInfo {
    return withCheckConnectionOnException {
      // The !! turns a null response into a NullPointerException; that is not a
      // JupyterRestClientException, so no re-check is launched.
      restClient.uploadWithTextContent(path, fileType, textContent, format, chunk)!!
    }
  }

  suspend fun getContent(path: String, content: Boolean): JupyterFileInfo? {
    return withCheckConnectionOnException {
      restClient.getContent(path, content)
    }
  }

  suspend fun deleteContent(path: String) {
    withCheckConnectionOnException {
      restClient.deleteContent(path)
    }
  }

  suspend fun renameFile(oldPath: String, newPath: String, allowDelete: Boolean = true): JupyterFileInfo {
    return withCheckConnectionOnException {
      // allowDelete defaults to true and is passed unchanged to the REST rename.
      restClient.renameFile(oldPath, newPath, allowDelete)!!
    }
  }

  suspend fun copy(originalPath: String, targetPath: String): JupyterFileInfo {
    return withCheckConnectionOnException {
      restClient.copy(originalPath, targetPath)
    }
  }

  suspend fun createDirectory(path: String): JupyterFileInfo {
    return withCheckConnectionOnException {
      restClient.createDirectory(path)!!
    }
  }

  // A REST failure triggers a background re-check of the connection before rethrowing.
  internal suspend fun <T> withCheckConnectionOnException(action: suspend () -> T): T {
    try {
      // The status is checked before the action, so no request reaches the server unless the last
      // connect or check succeeded.
      if (cachedConnectionStatus !is JupyterConnectionStatus.Success) {
        throw JupyterConnectionError(JupyterRemoteBundle.message("connection.error.not.connected"), null)
      }
      return action()
    }
    catch (e: JupyterRestClientException) {
      launchBackground(JupyterClientImplWithCheckConnectionOnExceptionClosure2(this))
      // The same exception is rethrown while the re-check runs concurrently, so the caller may
      // still see a Success status right after the failure.
      throw e
    }
  }


  /**
   * The default is found by name among the freshly returned specs; if nothing matches,
   * defaultKernel becomes null while kernels still holds the list.
   */
  private suspend fun initKernels() {
    val (kernels, default) = restClient.getKernelsAndDefault()
    this.kernels = kernels
    this.defaultKernel = kernels.find { it.name == default }
  }

  private fun updateStatus(executeResult: Result<Version>): JupyterConnectionStatus {
    // A failed Result becomes Failed with its exception; a successful one becomes Success with its
    // version.
    val status: JupyterConnectionStatus = executeResult.exceptionOrNull()?.let {
      JupyterConnectionStatus.Failed(it)
    } ?: JupyterConnectionStatus.Success(executeResult.getOrNull())

    // Setting is skipped for a status equal to the stored one, so listeners and connection events
    // fire only on a real change.
    if (status == cachedConnectionStatus) return status
    connectionStatus.set(status)
    return status
  }

  override fun toString(): String = "JupyterClientImpl(uri=$uri)"

  companion object {
    /**
     * URIBuilder copies scheme, host, port and query from the httpToWs result, and only the path
     * is replaced. For kernel id "abc", the suffix "/api/kernels/abc/channels" is resolved against
     * the base URI's path, so a server under a sub-path keeps that prefix.
     */
    fun getWebSocketUri(uri: URI, kernelId: JupyterKernelId): URI {
      val builder = URIBuilder(uri.httpToWs())
      val path = uri.path
      val afterIpPath = "/api/kernels/${kernelId.id}/channels"
      val correctPath = path.resolveURIPath(afterIpPath)
      builder.path = correctPath
      return builder.build()
    }
  }
}
