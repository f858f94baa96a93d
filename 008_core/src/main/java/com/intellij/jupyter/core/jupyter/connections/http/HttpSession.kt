/*
 * Defines the HTTP session used to talk to a Jupyter server: request and response types, execution
 * that reports the final URI after redirects, web socket client creation and shared base headers.
 * The factory builds a DefaultHttpSession from a URI or from HTTP params. For full connection
 * parameters, it passes that session to the auth handler's wrapper.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.openapi.Disposable
import java.io.InputStream
import java.net.URI

interface HttpSession : Disposable {
  enum class Method {
    DELETE,
    GET,
    PATCH,
    POST,
    PUT,
  }
  /**
   * Headers and body default to empty and null; redirectLimit defaults to MAX_REDIRECTS (10) and
   * may be null.
   */
  data class Request(val method: Method,
                     val uri: URI,
                     val headers: Collection<Pair<String, String>> = emptyList(),
                     val body: InputStream? = null,
                     val redirectLimit: Int? = MAX_REDIRECTS,
                     val context: Context = Context()) {
    companion object {
      const val MAX_REDIRECTS = 10
    }

    /**
     * When mayInteractUi is false, DefaultHttpSessionExecuteAsyncClosure3 rejects untrusted
     * certificates instead of letting UI-based verification run.
     */
    data class Context(val mayInteractUi: Boolean = true)
  }

  /**
   * The body type varies: executeAsync returns an InputStream, while createWebSocketClient returns
   * a client that may be null.
   */
  data class Response<T>(val statusCode: Int,
                         val headers: Collection<Pair<String, String>>,
                         val body: T)

  val xsrfToken: String?

  var baseURI: URI

  /**
   * The URI in the pair is the last redirect location, or the request URI when there was no
   * redirect.
   */
  suspend fun executeAsync(request: Request): Pair<URI, Response<InputStream>>

  /**
   * Returns the request paired with a response whose body is the created client, or null.
   */
  suspend fun createWebSocketClient(request: Request,
                                    onMessage: (JupyterMessage) -> Unit,
                                    onClose: (Int, String?, Boolean) -> Unit): Pair<Request, Response<JupyterKernelCommunicationClient?>>

  fun setBaseHeaders(headers: List<Pair<String, String>>)

  companion object Factory {
    fun create(params: JupyterHttpParams): HttpSession {
      return DefaultHttpSession(params.baseUrl)
    }

    fun create(uri: URI): HttpSession {
      return DefaultHttpSession(uri)
    }

    /** A session to the server of [connectionParameters], authenticated by its auth handler. */
    fun create(connectionParameters: JupyterConnectionParameters): HttpSession =
      connectionParameters.authHandler.httpSessionWrapper(connectionParameters, create(connectionParameters.httpParams))
  }
}
