/*
 * Declares the session contract for talking to a Jupyter server over HTTP and WebSocket. Requests
 * and responses are immutable data, the base URI and base headers are session state, and both
 * factory methods build a DefaultHttpSession.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.openapi.Disposable

import java.io.InputStream
import java.net.URI

interface HttpSession : Disposable {

  data class Request(
    val method: Method,
    val uri: URI,
    val headers: Collection<Pair<String, String>> = listOf(),
    val body: InputStream? = null,
    val redirectLimit: Int? = MAX_REDIRECTS,
    val context: Context = Context(),
  ) {
    data class Context(
      val mayInteractUi: Boolean = true,
    )

    companion object {
      const val MAX_REDIRECTS = 10
    }
  }

  data class Response<T>(
    val statusCode: Int,
    val headers: Collection<Pair<String, String>>,
    val body: T
  )

  /**
   * The result pairs the URI reached after any redirects with the response, and its body is a
   * stream for the caller to read.
   */
  suspend fun executeAsync(request: Request): Pair<URI, Response<InputStream>>

  suspend fun createWebSocketClient(
    request: Request,
    onMessage: (JupyterMessage) -> Unit,
    onClose: (Int, String?, Boolean) -> Unit,
  ): Pair<Request, Response<JupyterKernelCommunicationClient>>

  var baseURI: URI

  val xsrfToken: String?

  fun setBaseHeaders(headers: List<Pair<String, String>>)

  enum class Method {
    DELETE,
    GET,
    PATCH,
    POST,
    PUT,
  }

  companion object Factory {
    fun create(params: JupyterHttpParams): HttpSession {
      return DefaultHttpSession(params.baseUrl, params.useSystemProxy)
    }

    fun create(uri: URI, useSystemProxy: Boolean): HttpSession {
      return DefaultHttpSession(uri, useSystemProxy)
    }
  }
}
