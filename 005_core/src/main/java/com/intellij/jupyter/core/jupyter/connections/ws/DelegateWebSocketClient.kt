/*
 * Adapts a java-websocket client to the Jupyter kernel channel. connect stores a coroutine
 * continuation, sets up TLS and an optional system proxy, then starts the handshake. Whichever of
 * onOpen, onClose or onError fires first resumes that continuation, and later callbacks find it
 * already cleared. Text and binary frames are wrapped, parsed into Jupyter messages with a newly
 * created protocol schema, and passed to the onMessage callback. Every close event reaches
 * onCloseCallback, whether or not a connect is still waiting.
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
import kotlinx.coroutines.CancellableContinuation
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.jetbrains.annotations.Nls
import java.net.URI
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/*
 * Underlying WebSocket client wrapped by JupyterWebSocketClient
 */
class DelegateWebSocketClient(uri: URI,
                              headers: Map<String, String>,
                              val useSystemProxy: Boolean,
                              private val onMessage: (message: JupyterMessage) -> Unit,
                              private val onCloseCallback: (code: Int, reason: String?, remote: Boolean) -> Unit) : WebSocketClient(uri, headers) {
  /**
   * Holds the pending connect continuation; each callback takes it with getAndSet(null), so only
   * the first of open, close or error resumes it.
   */
  private val continuation: AtomicReference<CancellableContinuation<Int>?> = AtomicReference(null)

  fun connect(continuation: CancellableContinuation<Int>) {
    this.continuation.set(continuation)
    // For wss, sockets come from the shared SSL wrapper's factory for this host; plain ws keeps
    // the library's default socket factory.
    if (uri.scheme == "wss") {
      setSocketFactory(JupyterSSLWrapper.instance.sslSocketFactory(uri.host))
    }
    // The proxy and its auth header are set before connect() so that the handshake uses them.
    initProxy()
    connect()
  }

  override open fun onOpen(handshakedata: ServerHandshake?) {
    // Resumes with 101, the code that create compares against to decide whether the connection
    // succeeded.
    continuation.getAndSet(null)?.resume(JupyterWebSocketClient.WS_OK_CODE)
  }

  override open fun onClose(code: Int, reason: String?, remote: Boolean) {
    onCloseCallback(code, reason, remote)
    continuation.getAndSet(null)?.apply {
      // A failed handshake is reported as a close with the HTTP status in the reason
      resumeWith(runCatching {
        // Example: the reason "Invalid status code received: 403 Status line: ..." resumes create
        // with 403, which then returns no client; any other reason resumes with a
        // JupyterExecutionException.
        val match = Regex("""Invalid status code received: (\d+) Status line: .*""").matchEntire(reason ?: "")
                    ?: throw JupyterExecutionException(buildOnCloseMessage(code, reason, remote))
        match.groupValues[1].toInt()
      })
    }
  }

  override open fun onMessage(message: String) {
    processMessage(StringWebSocketMessage(message))
  }

  override open fun onMessage(message: ByteBuffer) {
    processMessage(BytesWebSocketMessage(message))
  }

  override open fun onError(exception: Exception) {
    // Only an error raised while connect is still waiting reaches the caller; once the
    // continuation is cleared, the error is not passed on here.
    continuation.getAndSet(null)?.resumeWithException(JupyterWebSocketClientClosedException(exception.message, exception))
  }

  override fun toString(): String {
    return "${JupyterWebSocketClient::class.java.simpleName}\$${this::class.java.simpleName}(uri=${uri.getObfuscated()})@${System.identityHashCode(this)}"
  }

  private fun processMessage(content: WebSocketMessage) {
    val protocolSchema = JupyterProtocolSchemaFactory.createSchema()
    val message = JupyterMessageBase.parse(
      content = content,
      protocolSchema = protocolSchema)
    onMessage(message)
  }

  private fun initProxy() {
    if (!useSystemProxy) return

    val ideaProxy = JupyterSystemProxy.getIdeaProxySettings(uri) ?: return
    setProxy(ideaProxy.toJavaProxy())
    setDnsResolver(null)

    // Basic proxy authentication
    val credentials = ideaProxy.credentials ?: return
    val username = credentials.userName
    if (username.isNullOrBlank()) return
    // Missing credentials, a null or blank user name or a null password leave the request without
    // a Proxy-Authorization header.
    val password = credentials.getPasswordAsString() ?: return

    // Example: user "a" with password "b" gives the header value "Basic " followed by the Base64
    // of "a:b".
    val auth = Base64.getEncoder().encodeToString("$username:$password".toByteArray())
    addHeader("Proxy-Authorization", "Basic $auth")
  }

  @Nls
  private fun buildOnCloseMessage(code: Int, @NlsSafe reason: String?, remote: Boolean) : String =
    if (reason.isNullOrEmpty()) {
      if (remote) {
        JupyterBundle.message("jupyter.remote.side.closed.connection.with.code", code.toString())
      } else {
        JupyterBundle.message("jupyter.local.side.closed.connection.with.code", code.toString())
      }
    } else reason
}
