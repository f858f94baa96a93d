/*
 * Wraps a Jupyter server's REST API under /api over a single HttpSession, covering sessions,
 * kernel specs, kernels, the contents tree and the server version. Each method builds its JSON
 * body with jackson, sends it through the HttpSession helpers with the status code it expects, and
 * turns the reply into model objects through JupyterRestModelParser. connect authenticates the
 * session and, when connection parameters are given, clears its base headers, so it belongs before
 * the other requests. The session is registered with Disposer under the client, so disposing the
 * client disposes the session too. Content paths are trimmed of leading and trailing slashes
 * before being appended to /api/contents.
 */
package com.intellij.jupyter.core.jupyter.connections.client.rest

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthenticator
import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthHandler
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterLoginException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.FileContentsApi
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileFormat
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileType
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Method
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Request
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientException
import com.intellij.jupyter.core.jupyter.connections.http.deleteAsync
import com.intellij.jupyter.core.jupyter.connections.http.executeAndCheckAsync
import com.intellij.jupyter.core.jupyter.connections.http.getAsync
import com.intellij.jupyter.core.jupyter.connections.http.getAsyncObject
import com.intellij.jupyter.core.jupyter.connections.http.getRequestURI
import com.intellij.jupyter.core.jupyter.connections.http.patchAsync
import com.intellij.jupyter.core.jupyter.connections.http.postAsync
import com.intellij.jupyter.core.jupyter.connections.http.putAsync
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Version
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When connectionParameters is present, it builds the HTTP session in place of params and changes
 * how connect authenticates; params still supplies baseURI and the auth parameters.
 */
class JupyterRestClient(val params: JupyterHttpParams, private val connectionParameters: JupyterConnectionParameters? = null) : Disposable.Default {
  val baseURI = params.baseUrl

  /**
   * The session comes from connectionParameters when they are not null, otherwise from params;
   * registering it as a child of this client ties its lifetime to the client's.
   */
  private val httpSession = (connectionParameters?.let { HttpSession.create(it) } ?: HttpSession.create(params)).also {
    Disposer.register(this, it)
  }

  /**
   * Returns the server version read after authentication, so a working connection is confirmed by
   * a real authorized request.
   */
  suspend fun connect(): Version {
    // A hub's auth handler logs in itself, with the user and token its login interaction gives.
    if (connectionParameters?.authHandler !is JupyterHubAuthHandler) try {
      JupyterAuthenticator.authenticateSession(baseURI, params.authParams, httpSession)
    }
    catch (e: JupyterLoginException) {
      // A server asking for a password the settings don't hold: the connection's auth handler asks the user for it on the
      // first request the server refuses.
      if (connectionParameters == null) throw e
    }
    // The connection's auth handler puts its token on each request itself: the authenticator's header beside it would be a
    // second Authorization header, and the server refuses both.
    if (connectionParameters != null) httpSession.setBaseHeaders(emptyList())
    // Runs after any header change above, so the version request already goes out with the headers
    // later calls will use.
    return getVersion()
  }

  /**
   * Sends GET /api/sessions and requires status 200; any other status fails inside
   * executeAndCheckAsync.
   */
  suspend fun getSessionsAsync(context: Request.Context = Request.Context()): List<JupyterSessionData> {
    val url = httpSession.getRequestURI(SESSIONS)
    val request = Request(Method.GET, url, context = context)
    val response = httpSession.executeAndCheckAsync(request, 200)
    // The response body is parsed as a JSON array whose entries are session objects.
    val data = withContext(Dispatchers.IO) {
      // Each array entry is cast to ObjectNode, so a non-object entry fails with a cast error, and
      // an entry the parser rejects fails with an error naming it.
      jackson.readValue(response, ArrayNode::class.java)
        .map { it as ObjectNode }
    }

    return data.map { json ->
      JupyterRestModelParser.parseJupyterSessionData(json) ?: error("Cannot parse session $json")
    }
  }

  /**
   * For kernelName "python3" and notebookPath "a/b.ipynb" the body is
   * {"path":"a/b.ipynb","type":"notebook","kernel":{"name":"python3"}}, POSTed to /api/sessions.
   */
  suspend fun postSession(kernelName: String, notebookPath: String): JupyterSessionData {
    val requestMessage = jackson.createObjectNode().apply {
      put("path", notebookPath)
      put("type", "notebook")

      val kernelData = putObject("kernel")
      kernelData.put("name", kernelName)
    }.toString()

    val json = httpSession.postAsync(SESSIONS, requestMessage) ?: error("session response is null")
    return JupyterRestModelParser.parseJupyterSessionData(json) ?: error("Session $json cannot be parsed")
  }

  /**
   * Sends DELETE /api/sessions/{id}.
   */
  suspend fun deleteSession(id: String) {
    httpSession.deleteAsync(SESSIONS, id)
  }

  /**
   * Sends GET /api/kernelspecs and pairs the parsed specs with the reply's "default" kernel name.
   */
  suspend fun getKernelsAndDefault(): Pair<List<JupyterKernelSpec>, String> {
    val response = httpSession.getAsync(KERNELSPECS, "")
    val kernels = parseKernels(response)
    val default = response["default"].asText()
    return kernels to default
  }

  private fun parseKernels(response: ObjectNode): List<JupyterKernelSpec> {
    // "kernelspecs" is required: a missing field fails here. Iterating the node yields the values
    // of its entries, and values that are not objects are skipped rather than rejected.
    val kernelsJson = response["kernelspecs"]!!
    return kernelsJson.filterIsInstance<ObjectNode>().map {
      JupyterRestModelParser.parseKernelSpec(it) ?: error("Cannot parse kernel spec $it")
    }
  }

  suspend fun interruptKernel(id: String) {
    // The interrupt call requires status 204, while restart below requires 200.
    httpSession.postAsync("$KERNELS/$id/interrupt", "", 204)
  }

  suspend fun restartKernel(id: String) {
    httpSession.postAsync("$KERNELS/$id/restart", "", 200)
  }

  /**
   * Blocks the calling thread until the socket is set up. A null close reason reaches onClose as
   * an empty string, and a response without a body raises an error that carries the status code
   * and the request.
   */
  fun createWebSocketClient(wsUri: URI, onMessage: (JupyterMessage) -> Unit, onClose: (Int, String, Boolean) -> Unit): JupyterKernelCommunicationClient {
    val request = Request(Method.GET, wsUri)
    val (_, response) = runBlockingMaybeCancellable { httpSession.createWebSocketClient(request, onMessage) { code, reason, remote -> onClose(code, reason.orEmpty(), remote) } }
    return response.body ?: throw JupyterRestClientErrorResponseException(response.statusCode, "Failed to create a web socket", null, request, response)
  }

  suspend fun createDirectory(path: String): JupyterFileInfo? {
    // Sends content, type "directory" and format all as JSON null in the upload body.
    return uploadWithTextContent(path, JupyterFsFileType.DIRECTORY, textContent = null, format = null)
  }

  /**
   * Sends PUT /api/contents/{path}. For "/dir/a.txt/" with type FILE, format TEXT and no chunk,
   * the body is {"content":…,"type":"file","format":"text","chunk":null}; null arguments become
   * JSON nulls, not missing keys.
   */
  suspend fun uploadWithTextContent(path: String, fileType: JupyterFsFileType, textContent: String?, format: JupyterFsFileFormat?, chunk: Int? = null): JupyterFileInfo? {
    val clearPath = path.trim('/')
    val data = jackson.createObjectNode().apply {
      set<JsonNode>("content", textContent?.let { TextNode(it) })
      put("type", fileType.name.lowercase())
      put("format", format?.name?.lowercase())
      put("chunk", chunk)
    }

    val response = httpSession.putAsync("$CONTENTS/$clearPath", jackson.writeValueAsString(data))
    val json = jackson.readValue(response, ObjectNode::class.java)
    return JupyterRestModelParser.parseFsMode(json)
  }

  suspend fun deleteContent(path: String) {
    // Builds the debug message only when debug logging is on.
    Logger.getInstance(FileContentsApi::class.java).run {
      if (isDebugEnabled) debug("Authority ${baseURI.authority}, call delete(\"$path\").")
    }
    httpSession.deleteAsync(CONTENTS, path.trim('/'))
  }

  suspend fun getContent(path: String, content: Boolean): JupyterFileInfo? {
    // The query asks for content=1 or content=0, so metadata can be read without downloading the
    // file body.
    val uri = httpSession.getRequestURI("$CONTENTS/${path.trim('/')}", queryMap = mapOf("content" to if (content) "1" else "0"))
    return try {
      JupyterRestModelParser.parseFsMode(httpSession.getAsyncObject(uri))
    } catch (e: JupyterRestClientException) {
      // A missing path (404) yields null; any other client error is rethrown.
      if (e.code == 404) null else throw e
    }
  }

  /**
   * Renames by sending PATCH /api/contents/{oldPath} with {"path": newPath}; newPath goes into the
   * body as given, without trimming.
   */
  suspend fun renameFile(oldPath: String, newPath: String, allowDelete: Boolean = true): JupyterFileInfo? {
    val message = jackson.createObjectNode().apply {
      put("path", newPath)
    }

    Logger.getInstance(FileContentsApi::class.java).run {
      if (isDebugEnabled) debug("Authority ${baseURI.authority}, call rename(oldPath=\"$oldPath\", newPath=\"$newPath\").")
    }

    try {
      val json = httpSession.patchAsync("$CONTENTS/${oldPath.trim('/')}", jackson.writeValueAsString(message))
      return jackson.readValue(json, ObjectNode::class.java).let(JupyterRestModelParser::parseFsMode)
    } catch (err: JupyterRestClientErrorResponseException) {
      // On a 409 conflict the existing target is deleted and the rename is retried once with
      // allowDelete = false, so a second conflict is thrown instead of looping.
      if (allowDelete && err.code == 409) {
        Logger.getInstance(FileContentsApi::class.java).run {
          if (isDebugEnabled) {
            debug("Failed to rename \"$oldPath\" to \"$newPath\", because the new file already exist. Deleting the new file and trying again.")
          }
        }

        httpSession.deleteAsync(CONTENTS, newPath.trim('/'))
        return renameFile(oldPath, newPath, allowDelete = false)
      }
      throw err
    }
  }

  suspend fun copy(originalPath: String, targetPath: String): JupyterFileInfo {
    if (originalPath == targetPath) {
      // Copying a path onto itself sends no request and just returns that path's current model
      // with content.
      return getContent(originalPath, content = true) ?: error("No content for $originalPath")
    }

    val message = jackson.createObjectNode().apply {
      put("copy_from", originalPath)
    }

    try {
      // POSTs {"copy_from": originalPath} to the target path and requires status 201.
      val json = httpSession.postAsync("$CONTENTS/${targetPath.trim('/')}", jackson.writeValueAsString(message), 201)
      return jackson.convertValue<ObjectNode>(json, ObjectNode::class.java)
        .let(JupyterRestModelParser::parseFsMode)
    } catch (err: JupyterRestClientErrorResponseException) {
      // Only this exact server message triggers the fallback: the target is deleted and the whole
      // copy is run again from the start.
      if (err.code == 400 && err.contentMessage == "Cannot POST to files, use PUT instead.") {
        // If obj endpoint and create new are different, then
        // we should remove target obj and create it again
        httpSession.deleteAsync(CONTENTS, targetPath.trim('/'))
        return copy(originalPath, targetPath)
      }
      throw err
    }
  }

  /**
   * Sends GET /api and requires status 200; a reply such as {"version":"7.0.2"} yields Version
   * 7.0.2.
   */
  suspend fun getVersion(): Version {
    val uri = httpSession.getRequestURI(API)
    val request = Request(Method.GET, uri)
    val response = httpSession.executeAndCheckAsync(request, 200)

    val data = try {
      jackson.readValue(response, ObjectNode::class.java)
    } catch (err: JsonProcessingException) {
      // A body that is not valid JSON is rethrown with the raw response attached as response.json
      // for diagnosis.
      throw RuntimeExceptionWithAttachments("GET $uri", err, Attachment("response.json", response))
    }
    // Fails when the "version" text cannot be parsed into a Version.
    return Version.parseVersion(data["version"].asText()) ?: throw RuntimeException("Cannot get version of $API")
  }


  companion object {
    /**
     * These are paths relative to baseURI; getRequestURI and the HttpSession helpers resolve them
     * against the server base.
     */
    private const val API = "/api"
    private const val KERNELS = "$API/kernels"
    private const val CONTENTS = "$API/contents"
    private const val KERNELSPECS = "$API/kernelspecs"
    private const val SESSIONS = "$API/sessions"
  }
}
