/*
 * Wraps a websocket delegate as a Jupyter kernel communication client. create suspends until the
 * delegate reports the handshake result code. It builds a client only when that code is 101;
 * otherwise the response carries a null client. Outgoing messages are serialized and traced, then
 * sent as text or binary frames, but only while the socket is open. close and toString act on the
 * same delegate.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.message.BytesWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.StringWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.WebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import kotlinx.coroutines.suspendCancellableCoroutine
import org.java_websocket.enums.ReadyState

class JupyterWebSocketClient private constructor(
  private val traceId: Long,
  private val delegate: Delegate
) : JupyterKernelCommunicationClient {
  companion object {
    @JvmStatic
    @Throws(JupyterExecutionException::class)
    suspend fun create(
      traceId: Long,
      request: HttpSession.Request,
      onMessage: (JupyterMessage) -> Unit
    ): HttpSession.Response<JupyterKernelCommunicationClient?> {
      val delegate = Delegate(traceId, request.uri, request.headers.toMap(), onMessage)
      // The delegate resumes this continuation with the handshake status; a null code is reported
      // as 0 in the returned response.
      val resultCode = suspendCancellableCoroutine { continuation ->
        delegate.connect(continuation)
      }

      return HttpSession.Response(resultCode ?: 0, listOf(), when (resultCode) {
        WS_OK_CODE -> JupyterWebSocketClient(traceId, delegate)
        else -> null
      })
    }
  }

  override fun send(content: JupyterMessage) {
    sendRaw(content.serialize())
  }

  private fun sendRaw(content: WebSocketMessage) {
    // The check skips building the trace string, which embeds the whole message, when tracing is
    // off.
    if (LOG.isTraceEnabled) {
      LOG.trace("#$traceId Sent to websocket ${delegate.getURI()}: $content")
    }
    val socketState = delegate.getReadyState()
    when (socketState) {
      // Sending before the connection has opened signals a bug, while a closing or closed socket
      // raises the dedicated closed exception, which callers can catch separately.
      null, ReadyState.NOT_YET_CONNECTED -> throw IllegalStateException("Bug. State of $delegate is $socketState")
      ReadyState.OPEN -> {}
      ReadyState.CLOSING, ReadyState.CLOSED -> throw JupyterWebSocketClientClosedException()
    }
    when (content) {
      is StringWebSocketMessage -> delegate.send(content.string)
      is BytesWebSocketMessage -> delegate.send(content.bytes)
    }
  }

  override fun close() {
    delegate.close()
  }

  override fun toString(): String {
    return "${this::class.java.simpleName}(serverUri=${delegate.getURI()})@${System.identityHashCode(this)}"
  }
}
