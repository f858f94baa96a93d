/*
 * Wraps a Java-WebSocket client as a channel for talking to a Jupyter kernel. The companion's
 * create suspends until the delegate reports a handshake status code, then returns it as an
 * HTTP-style response whose body is a client only when that code is 101. Callers push messages
 * through send, which serializes them and checks the socket's ready state before writing a text or
 * binary frame. Incoming messages and closure reach callers only through the callbacks given to
 * create.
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
    val state = delegate.readyState
    when (state) {
      // create wraps the delegate only after a successful handshake, so reaching here unconnected
      // is treated as a programming error rather than a closed socket.
      null, ReadyState.NOT_YET_CONNECTED -> error("Bug. State of $delegate is $state")
      ReadyState.CLOSING, ReadyState.CLOSED -> throw JupyterWebSocketClientClosedException()
      ReadyState.OPEN -> {} // fall-through
    }
    when (content) {
      is StringWebSocketMessage -> delegate.send(content.string)
      is BytesWebSocketMessage -> delegate.send(content.bytes)
    }
  }

  override fun close() {
    delegate.close()
  }

  override fun toString(): String = "${javaClass.simpleName}(serverUri=${delegate.uri})@${System.identityHashCode(this)}"

  companion object {
    /**
     * 101 Switching Protocols is the HTTP status for a successful WebSocket upgrade.
     */
    const val WS_OK_CODE = 101

    @JvmStatic
    @Throws(JupyterExecutionException::class)
    suspend fun create(
      request: HttpSession.Request,
      onMessage: (JupyterMessage) -> Unit,
      onClose: (code: Int, reason: String?, closedRemotely: Boolean) -> Unit,
    ): HttpSession.Response<JupyterKernelCommunicationClient?> {
      val delegate = DelegateWebSocketClient(request.uri, request.headers.toMap(), onMessage, onClose)
      // The coroutine stays suspended until connect resumes the continuation it is handed, here
      // with the handshake status code.
      val code = suspendCancellableCoroutine(delegate::connect)
      return HttpSession.Response(code, emptyList(), when (code) {
        WS_OK_CODE -> JupyterWebSocketClient(delegate)
        else -> null
      })
    }
  }
}
