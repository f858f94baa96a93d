/*
 * Opens a Jupyter WebSocket connection, reports how the connection attempt ended to a suspended
 * coroutine, and passes parsed Jupyter messages to a callback. connect stores a continuation. The
 * first of onOpen, onClose or onError takes it with getAndSet(null) and resumes it, so it resumes
 * at most once. Text and binary frames both go through processMessage, which parses them and hands
 * the result to onMessage.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.message.BytesWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterProtocolSchemaFactory
import com.intellij.jupyter.core.jupyter.connections.execution.message.StringWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.WebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.http.obfuscated
import com.intellij.jupyter.core.jupyter.connections.http.JupyterSSLWrapper
import com.intellij.jupyter.core.jupyter.execution.JupyterRunningNotebookTracker
import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.CancellableContinuation
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class Delegate(
  private val traceId: Long,
  uri: URI,
  headers: Map<String, String>,
  private val onMessage: (JupyterMessage) -> Unit,
) : WebSocketClient(uri, headers) {
  /**
   * Holds the pending connect continuation. It is cleared when first taken, so a later callback
   * finds null and does nothing.
   */
  private val continuation = AtomicReference<CancellableContinuation<Int?>?>(null)

  /**
   * Call this overload, not plain connect(), to get a result. It yields WS_OK_CODE on open, the
   * HTTP status on a rejected handshake, or an exception otherwise.
   */
  fun connect(continuation: CancellableContinuation<Int?>) {
    this.continuation.set(continuation)
    // For wss the host-specific SSL factory has to be set before connect() starts the socket.
    if (uri.scheme == "wss") {
      setSocketFactory(JupyterSSLWrapper.getInstance().sslSocketFactory(uri.host))
    }
    connect()
  }

  override fun run() {
    // Refresh the running notebook tracker shortly after the socket thread starts.
    val tracker = JupyterRunningNotebookTracker.getInstance()
    // super.run() runs the read loop until the connection ends, so the refresh is scheduled before
    // it.
    AppExecutorUtil.getAppScheduledExecutorService().schedule({
      tracker.refresh()
    }, 2L, TimeUnit.SECONDS)
    super.run()
  }

  override fun toString(): String =
    "${JupyterWebSocketClient::class.java.simpleName}\$${this.javaClass.simpleName}(uri=${uri.obfuscated})@${System.identityHashCode(this)}"

  override fun onOpen(handshakedata: ServerHandshake?) {
    if (LOG.isDebugEnabled) {
      LOG.debug("#${traceId} Received onOpen() for ${this}")
    }
    continuation.getAndSet(null)?.resume(WS_OK_CODE)
  }

  override fun onClose(code: Int, reason: String?, remote: Boolean) {
    LOG.info("#${traceId} Received onClose(${code}, \"$reason\", $remote) for ${this@Delegate}")
    // Example: the reason "Invalid status code received: 403 Status line: HTTP/1.1 403 Forbidden"
    // resumes with 403. Any other reason, including null, resumes with JupyterExecutionException.
    continuation.getAndSet(null)?.resumeWith(runCatching {
      // A rejected handshake carries the HTTP status code in the close reason
      val match = Regex("""Invalid status code received: (\d+) Status line: .*""").matchEntire(reason ?: "")
                  ?: throw JupyterExecutionException(buildOnCloseMessage(code, reason, remote))
      match.groupValues[1].toInt()
    })
  }

  override fun onMessage(message: String) {
    val wsMessage = StringWebSocketMessage(message)
    if (LOG.isTraceEnabled) {
      LOG.trace("#${traceId} Received from websocket ${uri}: ${wsMessage}")
    }
    processMessage(wsMessage)
  }

  private fun processMessage(content: WebSocketMessage) {
    try {
      // A new schema is built for every incoming message.
      val schema = JupyterProtocolSchemaFactory.createSchema()
      val message = JupyterMessageBase.parse(
        content,
        schema,
      )
      onMessage(message)
    }
    catch (t: Throwable) {
      LOG.error("#${traceId} An error happened during processing a message", t)
      // The error is rethrown after logging so the failure still propagates.
      throw t
    }
  }

  override fun onMessage(message: ByteBuffer) {
    val wsMessage = BytesWebSocketMessage(message)
    if (LOG.isTraceEnabled) {
      LOG.trace("#${traceId} Received from websocket ${uri}: ${wsMessage}")
    }
    processMessage(wsMessage)
  }

  override fun onError(exception: Exception) {
    LOG.info("#${traceId} Received onError(${exception}) for ${this}", exception)
    // The original exception is kept as the cause, and its message is carried over.
    continuation.getAndSet(null)?.resumeWithException(JupyterWebSocketClientClosedException(cause = exception, message = exception.message))
  }

  override fun close() {
    if (LOG.isDebugEnabled) {
      LOG.debug("#${traceId} Close $this")
    }
    super.close()
  }
}
