/*
 * Implements a Jupyter server client over one HttpSession. Kernel, session, kernel-spec and file
 * REST calls go through a JupyterRestClient that wraps the same session, while kernel channel web
 * sockets are opened directly on the session. The server-version strategy is picked once at
 * construction from the auth handler type and runs on each getServerVersions call. File contents
 * go through a tree-caching layer over another JupyterClientImpl from the connections.client
 * package, built from the same connection parameters.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandler
import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthHandler
import com.intellij.jupyter.core.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterClient.VersionKind
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterRestClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.CachingFileContentsApi
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.HttpSessionFileContentsApi
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.TreeCachingFileContentsApi
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.executeAndCheckAsync
import com.intellij.jupyter.core.jupyter.connections.http.getRequestURI
import com.intellij.jupyter.core.jupyter.connections.http.httpToWs
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.http.resolveURIPath
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpecBase
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Version

import java.net.URI
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.coroutineScope

import org.apache.http.client.utils.URIBuilder

/**
 * Holds no mutable state of its own beyond what the session, REST client and file contents cache
 * keep.
 */
class JupyterClientImpl(
    connectionParameters: JupyterConnectionParameters,
    internal val httpSession: HttpSession
) : JupyterClient {
  /**
   * Base server URI from the connection location; getWebSocketUri derives kernel channel addresses
   * from it.
   */
  val uri: URI = connectionParameters.location.uri
  /**
   * Notebook and hub auth handlers each get a closure that captures this client; any other handler
   * gets a closure that does not.
   */
  private val serverVersionGetter: suspend () -> Collection<Pair<VersionKind, Version>> = when (val authHandler: JupyterAuthHandler =
                                                                                                 connectionParameters.authHandler) {
    is JupyterNotebookAuthHandler -> JupyterClientImplServerVersionGetterClosure(this)
    is JupyterHubAuthHandler -> JupyterClientImplServerVersionGetterClosure2(this)
    else -> JupyterClientImplServerVersionGetterClosure3()
  }

  /**
   * Shares httpSession with the web socket and hub version calls, so all of them use the same
   * session.
   */
  private val restClient = JupyterRestClient(httpSession)
  override val fileContentsApi: CachingFileContentsApi

  init {
    // Built from connectionParameters rather than from httpSession, so file access does not go
    // through this instance's session.
    fileContentsApi = TreeCachingFileContentsApi(HttpSessionFileContentsApi(com.intellij.jupyter.core.jupyter.connections.client.JupyterClientImpl(connectionParameters)))
  }

  override suspend fun uploadFile(filePath: String, content: ByteArray): String? = restClient.uploadFile(filePath, content)

  override suspend fun isFileExists(filePath: String): Boolean = restClient.isFileExists(filePath)

  override fun startKernel(project: Project, kernelName: String, notebookPath: Path): JupyterKernelId? {
    // Reads the "id" field of the POST response; if it is missing, the method returns null instead
    // of throwing.
    val newKernelId = restClient.postKernel(kernelName)["id"]?.asText()
    return newKernelId?.let(::JupyterKernelId)
  }

  override fun getKernelSpecs(): List<JupyterKernelSpec> {
    // Specs that fromServerJson cannot parse are dropped, not reported.
    return restClient.getKernelSpecs().mapNotNull(JupyterKernelSpecBase.Companion::fromServerJson)
  }

  override fun getKernelSpec(kernelName: String): JupyterKernelSpec {
    // Throws IllegalStateException when the server's spec JSON does not parse.
    return JupyterKernelSpecBase.fromServerJson(restClient.getKernelSpec(kernelName)) ?: throw IllegalStateException()
  }

  override fun getDefaultKernelSpec(): String? = restClient.getDefaultKernelSpec()

  override suspend fun listSessionsAsync(context: HttpSession.Request.Context): List<JupyterSessionData> =
      restClient.getSessionsAsync(context).mapNotNull(::parseJupyterSessionData)

  override fun createSession(project: Project, kernelName: String, notebookPath: String): JupyterSessionData {
    // The !! throws NullPointerException if the created session lacks an id, kernel id or path.
    return restClient.postSession(kernelName, notebookPath).let(::parseJupyterSessionData)!!
  }

  override fun deleteSession(sessionId: JupyterNotebookSessionId) = restClient.deleteSession(sessionId.id)

  override fun interrupt(kernelId: JupyterKernelId) = restClient.interruptKernel(kernelId.id)

  override fun restart(kernelId: JupyterKernelId) = restClient.restartKernel(kernelId.id)

  @Throws(JupyterRestClientErrorResponseException::class)
  override fun createWebSocketClientForKernel(
    kernelId: JupyterKernelId,
    sessionId: JupyterNotebookSessionId,
    onMessage: (JupyterMessage) -> Unit
  ): JupyterKernelCommunicationClient {
    val wsUri = getWebSocketUri(uri, kernelId)
    val request = HttpSession.Request(HttpSession.Method.GET, wsUri)
    // Blocks the calling thread until the socket is set up; the three-argument callback ignores
    // whatever it receives.
    val (_, response) = runBlockingMaybeCancellable {
      httpSession.createWebSocketClient(request, onMessage) { _, _, _ -> }
    }
    // A null body means the socket was not created, so the status code and request are carried in
    // the thrown exception.
    return response.body ?: throw JupyterRestClientErrorResponseException(response.statusCode, "Failed to create a web socket", null,
                                                                          request, response)
  }

  override suspend fun getServerVersions(): Iterable<Pair<VersionKind, Version>> = serverVersionGetter()

  /**
   * All three fields must have the expected JSON types: for example
   * {"id":"s1","kernel":{"id":"k1"},"path":"a.ipynb"} parses, but a numeric kernel id yields null.
   */
  private fun parseJupyterSessionData(node: ObjectNode): JupyterSessionData? {
    val sessionId = node["id"]?.takeIf(JsonNode::isTextual)?.asText()?.let(::JupyterNotebookSessionId)
    val kernelId = node["kernel"]?.takeIf(JsonNode::isObject)?.let { it["id"] }?.takeIf(JsonNode::isTextual)?.asText()?.let(::JupyterKernelId)
    val path = node["path"]?.takeIf(JsonNode::isTextual)?.asText()
    return if (sessionId != null && kernelId != null && path != null) JupyterSessionData(sessionId, kernelId, path)
    else null.also { LOG.debug("Failed to parse a session in ${this}: ${node}") }
  }

  internal suspend fun getJupyterHubVersions(): Collection<Pair<VersionKind, Version>> {
    // Queries the hub API root and requires status 200.
    val hubResponse = httpSession.executeAndCheckAsync(HttpSession.Request(HttpSession.Method.GET, httpSession.getRequestURI("/hub/api"),
                                                                           context = HttpSession.Request.Context(false)),
                                                       200)
    // A missing or non-text version, or one that does not parse, returns an empty list without
    // querying notebook versions.
    val version = jackson.readTree(hubResponse)["version"]?.textValue() ?: return emptyList()
    val hubVersion = Version.parseVersion(version) ?: return emptyList()
    // The hub version comes first, followed by whatever the notebook-level query finds.
    return listOf(VersionKind.Hub to hubVersion) + getJupyterNotebookVersions()
  }

  internal suspend fun getJupyterNotebookVersions(): Collection<Pair<VersionKind, Version>> {
    // AtomicReference lets the concurrent child coroutines write these values safely for the read
    // after coroutineScope returns.
    val apiVersion = AtomicReference<Version?>()
    val jupyterLabVersion = AtomicReference<Version?>()
    // Fills both references by querying the server concurrently
    coroutineScope(JupyterClientImplGetJupyterNotebookVersionsClosure2(jupyterLabVersion, apiVersion, this))
    // Lab takes precedence: if both are found, for example Lab 4.0 and API 2.0, only (Lab, 4.0) is
    // returned.
    return jupyterLabVersion.get()?.let { listOf(VersionKind.Lab to it) }
           ?: apiVersion.get()?.let { listOf(VersionKind.Notebook to it) }
           ?: emptyList()
  }

  companion object {
    private val LOG = logger<JupyterClientImpl>()

    /**
     * Switches the scheme with httpToWs and keeps the rest of the base URI. The path comes from
     * resolveURIPath on the base path with the kernel channels path, so kernel id k1 ends in
     * /api/kernels/k1/channels.
     */
    fun getWebSocketUri(uri: URI, kernelId: JupyterKernelId): URI = URIBuilder(uri.httpToWs())
        .setPath(uri.path.resolveURIPath("/api/kernels/${kernelId.id}/channels"))
        .build()
  }
}
