/*
 * Exposes a connected DelegateWebSocketClient as a kernel communication client. create builds the
 * delegate and suspends until the handshake settles. It wraps the delegate in a client only when
 * the status is 101. send serializes a JupyterMessage and checks the socket state before
 * forwarding it as a text or binary frame; close closes the delegate.
 */
package com.intellij.jupyter.core.jupyter.connections.ws

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.BytesWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.StringWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.WebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import kotlinx.coroutines.suspendCancellableCoroutine
import org.java_websocket.enums.ReadyState

class JupyterWebSocketClient private constructor(private val delegate: DelegateWebSocketClient) : JupyterKernelCommunicationClient {

  override fun send(content: JupyterMessage) {
    sendRaw(content.serialize())
  }

  private fun sendRaw(content: WebSocketMessage) {
    // Sending before the socket has connected raises an error, and sending on a closing or closed
    // socket throws JupyterWebSocketClientClosedException.
    when (val state: ReadyState? = delegate.readyState) {
      null, ReadyState.NOT_YET_CONNECTED -> error("Bug. State of $delegate is $state")
      ReadyState.OPEN -> Unit
      ReadyState.CLOSING -> throw JupyterWebSocketClientClosedException()
      ReadyState.CLOSED -> throw JupyterWebSocketClientClosedException()
    }

    // String payloads go out as text frames and byte payloads as binary frames.
    when (content) {
      is StringWebSocketMessage -> delegate.send(content.string)
      is BytesWebSocketMessage -> delegate.send(content.bytes)
    }
  }

  override fun close() {
    delegate.close()
  }

  // To be sure we have unique string
  override fun toString(): String =
    "${this::class.java.simpleName}(serverUri=${delegate.getURI()})@${System.identityHashCode(this)}"

  companion object {

    // Opens a web socket connection for [request]; the response body is a client
    // only when the handshake returned [WS_OK_CODE].
    //
    // NOTE:
    // [onClose] is invoked even if [create] is still suspended.
    //
    @JvmStatic
    @Throws(JupyterExecutionException::class)
    suspend fun create(request: HttpSession.Request,
                       useSystemProxy: Boolean,
                       onClose: (code: Int, reason: String?, remote: Boolean) -> Unit,
                       onMessage: (message: JupyterMessage) -> Unit): HttpSession.Response<JupyterKernelCommunicationClient?> {
      val delegate = DelegateWebSocketClient(
        uri = (request.uri),
        headers = (request.headers.toMap()),
        useSystemProxy = (useSystemProxy),
        onMessage = (onMessage),
        onCloseCallback = (onClose))

      // Resumes from the delegate's callbacks with 101, or with the HTTP status of a rejected
      // handshake, or throws the exception passed by onError or onClose.
      val code: Int = suspendCancellableCoroutine { continuation ->
        delegate.connect(continuation)
      }
      // Example: a handshake rejected with 404 yields statusCode 404 and a null body; headers are
      // always empty.
      return HttpSession.Response<JupyterKernelCommunicationClient?>(
        statusCode = (code),
        headers = (emptyList()),
        body =
          if (code == WS_OK_CODE) JupyterWebSocketClient(delegate)
          else null
      )
    }

    /**
     * HTTP 101 Switching Protocols, the status of a successful WebSocket upgrade.
     */
    const val WS_OK_CODE = 101
  }
}
