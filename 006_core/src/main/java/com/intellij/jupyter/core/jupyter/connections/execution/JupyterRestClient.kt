/*
 * Wraps the REST API of a Jupyter server: sessions, kernels, kernel specs and file contents. Each
 * method builds a path under /api and sends it through the one HttpSession that the client holds,
 * so every call on a client shares that session. Most methods block and return Jackson nodes. The
 * suspend methods run parsing, uploads and status checks on the IO dispatcher, and ping just
 * blocks on pingAsync.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Method
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Request
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientException
import com.intellij.jupyter.core.jupyter.connections.http.delete
import com.intellij.jupyter.core.jupyter.connections.http.executeAndCheckAsync
import com.intellij.jupyter.core.jupyter.connections.http.get
import com.intellij.jupyter.core.jupyter.connections.http.getAsyncReturnStatus
import com.intellij.jupyter.core.jupyter.connections.http.getRequestURI
import com.intellij.jupyter.core.jupyter.connections.http.post
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.withSlash
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Straightforward wrapper over the jupyter rest api.
 */
class JupyterRestClient internal constructor(internal val httpSession: HttpSession) {
  /**
   * Every request made by a client built this way goes through the session created here from the
   * connection parameters.
   */
  constructor(
    connectionParameters: JupyterConnectionParameters,
  ) : this(httpSession = HttpSession.create(connectionParameters))

  /**
   * Matches the JSON that GET /api returns. It is used only to check that the body parses.
   */
  data class Api(
    val version: String,
  )

  fun ping(): Boolean = runBlockingMaybeCancellable { pingAsync() }

  /**
   * Gives true only when /api answers 200 and the body reads as Api. Any exception on the way,
   * from the status check, the network or parsing, gives false.
   */
  suspend fun pingAsync(): Boolean =
    try {
      val request = Request(
        method = Method.GET,
        uri = httpSession.getRequestURI(path = "/api"),
      )

      // The parsed value is thrown away. Reading it only proves the server sent a well-formed Api
      // body.
      jackson.readValue(
        httpSession.executeAndCheckAsync(request, 200),
        Api::class.java,
      )
      true
    }
    catch (_: Exception) {
      false
    }

  suspend fun getSessionsAsync(
    context: Request.Context = Request.Context(),
  ): List<ObjectNode> {
    val request = Request(
      method = Method.GET,
      uri = httpSession.getRequestURI("/api/sessions"),
      context = context,
    )

    val response = httpSession.executeAndCheckAsync(request, 200)

    // Elements that are not objects are dropped, so a body like [{...}, 5] yields one node.
    return withContext(Dispatchers.IO) {
      jackson.readValue(response, ArrayNode::class.java)
        .asSequence()
        .filterIsInstance<ObjectNode>()
        .toList()
    }
  }

  fun getSession(id: String): ObjectNode =
    httpSession.get(endpoint = "/api/sessions", id = id)

  /**
   * For kernel "python3" and path "a.ipynb" the body is
   * {"path":"a.ipynb","type":"notebook","kernel":{"name":"python3"}}.
   */
  fun postSession(kernelName: String, notebookPath: String): ObjectNode =
    httpSession.post(
      endpoint = "/api/sessions",
      body = jackson.createObjectNode().apply {
        put("path", notebookPath)
        put("type", "notebook")
        putObject("kernel").put("name", kernelName)
      }.toString(),
    )!!

  fun deleteSession(id: String) {
    httpSession.delete(
      endpoint = "/api/sessions",
      id = id,
    )
  }

  /**
   * An empty id asks for the whole collection. Iterating the "kernelspecs" node yields its element
   * values whether it is a JSON array or an object.
   */
  fun getKernelSpecs(): List<ObjectNode> =
    httpSession.get(
      endpoint = "/api/kernelspecs",
      id = "",
    ).get("kernelspecs")
      .asSequence()
      .filterIsInstance<ObjectNode>()
      .toList()

  /**
   * Reads the server's "default" field as text.
   */
  fun getDefaultKernelSpec(): String? =
    httpSession.get(
      endpoint = "/api/kernelspecs",
      id = "",
    ).get("default").asText()

  fun getKernelSpec(name: String): ObjectNode =
    httpSession.get(
      endpoint = "/api/kernelspecs",
      id = name,
    )

  fun getKernels(): List<ObjectNode> =
    httpSession.get(endpoint = "/api/kernels")

  fun getKernel(id: String): ObjectNode =
    httpSession.get(endpoint = "/api/kernels", id = id)

  fun postKernel(name: String): ObjectNode =
    httpSession.post(endpoint = "/api/kernels", body = jackson.createObjectNode().put("name", name).let(jackson::writeValueAsString))!!

  fun deleteKernel(id: String) {
    httpSession.delete(endpoint = "/api/kernels", id = id)
  }

  fun interruptKernel(id: String) {
    // Sends an empty body. The last argument is the status the call is checked against, 204 here
    // and 200 for restart.
    httpSession.post("/api/kernels/$id/interrupt", "", 204)
  }

  fun restartKernel(id: String) {
    httpSession.post("/api/kernels/$id/restart", "", 200)
  }

  suspend fun uploadFile(filePath: String, content: ByteArray): String {
    return withContext(Dispatchers.IO, JupyterRestClientUploadFileClosure2(filePath, content, this))
  }

  suspend fun isFileExists(filePath: String): Boolean {
    return withContext(Dispatchers.IO) {
      // With content=0 the contents endpoint is queried for file metadata only, and filePath is
      // appended after the prefix.
      val statusCode = httpSession.getAsyncReturnStatus(endpoint = "${"/api/contents".withSlash()}$filePath", queryMap = mapOf("type" to "file", "content" to "0"))
      // A 200 means the file exists and a 404 means it is absent. Any other status throws and
      // carries that code.
      when (statusCode) {
        200 -> true
        404 -> false
        else -> throw JupyterRestClientException(statusCode, "Wrong response status code: $statusCode for get $filePath request", null, null, null)
      }
    }
  }
}
