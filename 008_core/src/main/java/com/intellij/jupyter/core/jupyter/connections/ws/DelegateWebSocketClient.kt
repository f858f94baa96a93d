/*
 * Opens a WebSocket to a Jupyter server, parses each incoming text or binary frame into a
 * JupyterMessage and passes it to a callback. It also reports the outcome of the connection
 * attempt to a suspended coroutine. connect(continuation) stores the continuation, sets the SSL
 * socket factory and proxy, then starts the socket. The first of onOpen, onClose or onError to
 * fire takes the continuation atomically and resumes it, so it is resumed at most once. onOpen
 * gives WS_OK_CODE, onClose gives a status code parsed from the close reason or an exception, and
 * onError gives an exception.
 */
package com.intellij.jupyter.core.jupyter.connections.ws

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.message.BytesWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterProtocolSchemaFactory
import com.intellij.jupyter.core.jupyter.connections.execution.message.StringWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.WebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.http.getObfuscated
import com.intellij.jupyter.core.jupyter.connections.http.JupyterSSLWrapper
import com.intellij.jupyter.core.jupyter.connections.http.proxy.JupyterSystemProxy
import com.intellij.openapi.util.NlsSafe
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.jetbrains.annotations.Nls

class DelegateWebSocketClient(uri: URI,
                              headers: Map<String, String>,
                              private val onMessage: (JupyterMessage) -> Unit,
                              private val onCloseCallback: (Int, String?, Boolean) -> Unit) : WebSocketClient(uri, headers) {
  /**
   * Holds the pending connect continuation until an open, close or error event claims it with
   * getAndSet(null). Later events find null and skip resuming.
   */
  private val continuation = AtomicReference<CancellableContinuation<in Int>?>(null)

  /**
   * It calls [onOpen] as soon as it establishes a connection
   */
  fun connect(continuation: CancellableContinuation<in Int>) {
    // Stored before connect() starts the socket, so an event that fires right away can already
    // find it.
    this.continuation.set(continuation)

    // Only wss URIs get the custom SSL socket factory, which is built for the target host.
    if (uri.scheme == "wss") {
      setSocketFactory(JupyterSSLWrapper.getInstance().sslSocketFactory(uri.host))
    }

    JupyterSystemProxy.getIdeaProxySettings(uri)?.let {
      setProxy(it.toJavaProxy())
      // No local DNS resolver when connecting through a proxy
      setDnsResolver(null)
    }

    // This starts the underlying client, and the result arrives through the callbacks below.
    connect()
  }

  override fun run() {
    super.run()
  }

  override fun onOpen(handshakedata: ServerHandshake?) {
    continuation.getAndSet(null)?.resume(JupyterWebSocketClient.WS_OK_CODE)
  }

  override fun onClose(code: Int, reason: String?, remote: Boolean) {
    // Runs on every close, even one before open, whether or not a continuation is still pending.
    onCloseCallback(code, reason, remote)

    continuation.getAndSet(null)?.let {
      val result = runCatching {
        // We need to extract the status code manually
        val errorCodeRegex = Regex("Invalid status code received: (\\d+) Status line: .*")
        // Example: the reason "Invalid status code received: 403 Status line: HTTP/1.1 403
        // Forbidden" matches and yields 403. A null reason is matched as empty and fails, so a
        // JupyterExecutionException built by buildOnCloseMessage is thrown.
        val match = errorCodeRegex.matchEntire(reason ?: "")
                    ?: throw JupyterExecutionException(buildOnCloseMessage(code, reason, remote))
        match.groupValues[1].toInt()
      }

      // Resumes with either the parsed status code or the failure captured by runCatching.
      it.resumeWith(result)
    }
  }

  override fun onMessage(message: String) {
    processMessage(StringWebSocketMessage(message))
  }

  override fun onMessage(message: ByteBuffer) {
    processMessage(BytesWebSocketMessage(message))
  }

  override fun onError(exception: Exception) {
    // An error after the connection has opened finds no continuation, so nothing is resumed here.
    continuation.getAndSet(null)?.resumeWithException(JupyterWebSocketClientClosedException(exception.message, exception))
  }

  override fun toString(): String {
    return "${JupyterWebSocketClient::class.java.simpleName}\$${javaClass.simpleName}(uri=${uri.getObfuscated()})@${System.identityHashCode(this)}"
  }

  private fun processMessage(content: WebSocketMessage) {
    // A new schema is created for every incoming message.
    val jupyterMessage = JupyterMessageBase.parse(content, JupyterProtocolSchemaFactory.createSchema())

    onMessage(jupyterMessage)
  }

  @Nls
  private fun buildOnCloseMessage(code: Int, @NlsSafe reason: String?, remote: Boolean): String {
    val originalReason = reason

    // Example: code 1006 with remote=true and an empty reason gives the localized remote-closed
    // message with "1006". A non-empty reason is returned as is.
    if (originalReason.isNullOrEmpty()) {
      return if (remote) JupyterBundle.message("jupyter.remote.side.closed.connection.with.code", code.toString())
      else JupyterBundle.message("jupyter.local.side.closed.connection.with.code", code.toString())
    }

    return originalReason
  }
}
