/*
 * Talks to a Jupyter server over its REST API through one HttpSession built from the given params
 * and registered with Disposer, so the session is disposed along with this client. connect()
 * authenticates that session before its first request, then reads the server version. The other
 * suspend methods each build a JSON body or query with the shared jackson mapper and call a fixed
 * /api endpoint for sessions, kernels, kernel specs or contents. JupyterRestModelParser turns the
 * replies into model objects. Content paths have outer slashes trimmed, and rename and copy delete
 * a conflicting target before trying again.
 */
package com.intellij.jupyter.core.jupyter.connections.client.rest

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthenticator
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.FileContentsApi
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileFormat
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileType
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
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
import java.nio.file.Paths
import java.util.Locale
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JupyterRestClient internal constructor(originParams: JupyterHttpParams) : Disposable.Default {
  /**
   * Registering the session as a child of this Disposable closes it when the client is disposed.
   */
  private val httpSession = HttpSession.create(originParams).also { Disposer.register(this, it) }
  val baseURI: URI get() = httpSession.baseURI
  val authParams = originParams.authParams

  /**
   * Authentication runs first so that the version request below goes through the authenticated
   * session.
   */
  suspend fun connect(): Version {
    JupyterAuthenticator.authenticateSession(baseURI, authParams, httpSession)
    return getVersion()
  }

  suspend fun getSessionsAsync(context: HttpSession.Request.Context = HttpSession.Request.Context()): List<JupyterSessionData> {
    val request = HttpSession.Request(HttpSession.Method.GET, httpSession.getRequestURI(SESSIONS), requestContext = context)
    val response = httpSession.executeAndCheckAsync(request, expectedStatusCodes = intArrayOf(200))
    // The blocking JSON parse runs on the IO dispatcher, and the `as` cast throws
    // ClassCastException for any array element that is not an object.
    val nodes = withContext(Dispatchers.IO) {
      jackson.readTree(response).map { it as ObjectNode }
    }

    // A session the parser cannot read fails the whole call rather than being dropped from the
    // list.
    return nodes.map {
      JupyterRestModelParser.parseJupyterSessionData(it)
      ?: error("Cannot parse session $it")
    }
  }

  suspend fun postSession(kernelName: String, notebookPath: String): JupyterSessionData {
    val json = jackson.createObjectNode().apply {
      put("path", notebookPath)

      // The name is the last path segment, so "work/a.ipynb" gives "a.ipynb".
      val filename = Paths.get(notebookPath).name
      put("name", filename)

      put("type", "notebook")

      putObject("kernel").apply {
        put("name", kernelName)
      }
    }

    // A null reply and an unparsable reply both end in IllegalStateException.
    val sessionNode = httpSession.postAsync(SESSIONS, json.toString())
                      ?: error("session response is null")

    return JupyterRestModelParser.parseJupyterSessionData(sessionNode)
           ?: error("Session $sessionNode cannot be parsed")
  }

  suspend fun deleteSession(id: String) {
    httpSession.deleteAsync(SESSIONS, id)
  }

  // return kernel specs and default kernel
  suspend fun getKernelsAndDefault(): Pair<List<JupyterKernelSpec>, String> {
    // The reply must be a JSON object carrying "kernelspecs" and "default", or the cast and the
    // reads below fail.
    val json = httpSession.getAsync(KERNELSPECS, "") as ObjectNode
    val kernels = parseKernels(json)
    // A missing "default" field makes json["default"] null, so the call throws
    // NullPointerException.
    val specName = json["default"].asText()

    return Pair(kernels, specName)
  }

  private fun parseKernels(response: ObjectNode): List<JupyterKernelSpec> {
    // Iterating the node walks its values, and filterIsInstance skips any value that is not an
    // object.
    val kernelsJson = response["kernelspecs"]!!
    return kernelsJson.filterIsInstance<ObjectNode>().map {
      JupyterRestModelParser.parseKernelSpec(it) ?: error("Cannot parse kernel spec $it")
    }
  }

  suspend fun interruptKernel(id: String) {
    // Interrupt accepts only status 204, while restart below accepts only 200.
    httpSession.postAsync("$KERNELS/$id/interrupt", "", expectedStatusCodes = intArrayOf(204))
  }

  suspend fun restartKernel(id: String) {
    httpSession.postAsync("$KERNELS/$id/restart", "", expectedStatusCodes = intArrayOf(200))
  }

  fun createWebSocketClient(wsUri: URI,
                            onMessage: (JupyterMessage) -> Unit,
                            onClose: (statusCode: Int, reason: String?, regular: Boolean) -> Unit): JupyterKernelCommunicationClient {
    val request = HttpSession.Request(HttpSession.Method.GET, wsUri)
    // The suspend call is bridged into this blocking method, and the first component of the
    // returned pair is ignored.
    val (_, response) = runBlockingMaybeCancellable {
      httpSession.createWebSocketClient(request, onMessage, onClose)
    }
    // A reply without a body becomes an error that carries the status code, the request and the
    // response.
    return response.body
           ?: throw JupyterRestClientErrorResponseException(
             response.statusCode, "Failed to create a web socket",
             null,
             request,
             response
           )
  }

  /**
   * A directory is sent with empty content and a null format.
   */
  suspend fun createDirectory(path: String): JupyterFileInfo = uploadWithTextContent(path, JupyterFsFileType.DIRECTORY, null, null)

  suspend fun uploadWithTextContent(path: String,
                                            fileType: JupyterFsFileType,
                                            textContent: String?,
                                            format: JupyterFsFileFormat?,
                                            chunk: Int? = null): JupyterFileInfo {
    // Outer slashes are stripped, so "/a/b/" becomes "a/b" before it is appended to the contents
    // path.
    val clearPath = path.trim('/')

    val rootNode = jackson.createObjectNode().apply {
      put("content", textContent ?: "")
      put("type", fileType.name.lowercase(Locale.ROOT))
      // Jackson writes a JSON null for format and chunk when they are null, so both keys are
      // always present in the body.
      put("format", format?.name?.lowercase(Locale.ROOT))
      put("chunk", chunk)
    }

    val responseText = httpSession.putAsync("$CONTENTS/$clearPath", jackson.writeValueAsString(rootNode))
    val responseNode = jackson.readValue(responseText, ObjectNode::class.java)
    return JupyterRestModelParser.parseFsMode(responseNode)
  }

  suspend fun deleteContent(path: String) {
    // The debug output goes to the FileContentsApi logger category, not to this class.
    val mylog = Logger.getInstance(FileContentsApi::class.java)
    if (mylog.isDebugEnabled)
      mylog.debug("Authority ${httpSession.baseURI.authority}, call delete(\"$path\").")

    httpSession.deleteAsync(CONTENTS, path.trim('/'))
  }

  suspend fun getContent(path: String, content: Boolean): JupyterFileInfo? {
    // The "content" query flag is "1" or "0", and only "1" asks the server to include the file
    // body.
    val uri = httpSession.getRequestURI("$CONTENTS/${path.trim('/')}", queryParameters = mapOf("content" to (if (content) "1" else "0")))
    val node = try {
      httpSession.getAsyncObject(uri) as ObjectNode
    }
    catch (e: JupyterRestClientException) {
      // A 404 means the path does not exist and is reported as null; any other failure is
      // rethrown.
      if (e.code == 404) return null
      throw e
    }
    return JupyterRestModelParser.parseFsMode(node)
  }

  suspend fun renameFile(oldPath: String, newPath: String, allowDelete: Boolean = true): JupyterFileInfo {
    val rootNode = jackson.createObjectNode().apply {
      put("path", newPath)
    }

    val path = "$CONTENTS/${oldPath.trim('/')}"

    val mylog = Logger.getInstance(FileContentsApi::class.java)
    if (mylog.isDebugEnabled)
      mylog.debug("Authority ${httpSession.baseURI.authority}, call rename(oldPath=\"$oldPath\", newPath=\"$newPath\").")

    val response = try {
      httpSession.patchAsync(path, jackson.writeValueAsString(rootNode))
    }
    catch (err: JupyterRestClientErrorResponseException) {
      // On a 409 conflict the target is deleted and the rename is retried once with
      // allowDelete=false, so a second 409 is rethrown.
      if (allowDelete && err.code == 409) {
        mylog.debug("Failed to rename \"$oldPath\" to \"$newPath\", because the new file already exist. Deleting the new file and trying again.")
        httpSession.deleteAsync(CONTENTS, newPath.trim('/'))
        return renameFile(oldPath, newPath, allowDelete = false)
      }
      else {
        throw err
      }
    }
    return JupyterRestModelParser.parseFsMode(jackson.readValue(response, ObjectNode::class.java))
  }

  suspend fun copy(originalPath: String, targetPath: String): JupyterFileInfo {
    // Copying a path onto itself makes no request and returns the current file with its content.
    if (originalPath == targetPath) {
      return getContent(originalPath, true) ?: error("No content for $originalPath")
    }

    val rootNode = jackson.createObjectNode().apply {
      put("copy_from", originalPath)
    }

    val copyPath = "$CONTENTS/${targetPath.trim('/')}"
    val response = try {
      httpSession.postAsync(copyPath, jackson.writeValueAsString(rootNode), expectedStatusCodes = intArrayOf(201))
    } catch (err: JupyterRestClientErrorResponseException) {
      // Only a 400 whose message is exactly this text leads to deleting the target and calling
      // copy again; every other error is rethrown.
      if (err.code != 400 || err.contentMessage != "Cannot POST to files, use PUT instead.") {
        throw err
      }
      httpSession.deleteAsync(CONTENTS, targetPath.trim('/'))
      return copy(originalPath, targetPath)
    }
    // The node returned by postAsync is converted to ObjectNode before it is parsed.
    return JupyterRestModelParser.parseFsMode(jackson.convertValue(response, ObjectNode::class.java))
  }

  suspend fun getVersion(): Version {
    val requestURI = httpSession.getRequestURI(API)
    val request = HttpSession.Request(HttpSession.Method.GET, requestURI)

    val response = httpSession.executeAndCheckAsync(request, expectedStatusCodes = intArrayOf(200))
    // A body that is not valid JSON is rethrown with the request URI and the raw text attached as
    // response.json.
    val objectNode = try {
      jackson.readValue(response, ObjectNode::class.java)
    }
    catch (err: JsonProcessingException) {
      throw RuntimeExceptionWithAttachments(
        "GET $requestURI",
        err, Attachment("response.json", response))
    }
    // A missing "version" field makes the lookup null, and text that Version cannot parse raises a
    // RuntimeException.
    return objectNode["version"].asText().let {
      Version.parseVersion(it) ?: throw RuntimeException("Cannot get version of /api")
    }
  }

  /**
   * Endpoint paths used by the methods above; kernel and contents calls append an id or a trimmed
   * path to them.
   */
  companion object {
    private const val API = "/api"
    private const val KERNELS = "/api/kernels"
    private const val CONTENTS = "/api/contents"
    private const val KERNELSPECS = "/api/kernelspecs"
    private const val SESSIONS = "/api/sessions"
  }
}
