/*
 * Each channel gets its own ZMQ socket on a shared ZContext and its own daemon thread blocking in
 * receiveLoop, so onMessage can be called from several threads at once. send builds the wire
 * frames: the delimiter, an HMAC signature, then the header, parent header, metadata and content
 * as JSON bytes, then the binary buffers. parse reverses this for incoming frames, producing a
 * JupyterMessageBase tagged with its channel. close acts once, closing every socket and then the
 * context.
 */
package com.intellij.jupyter.execution.process

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterProtocolSchemaFactory
import com.intellij.jupyter.execution.kernel.JupyterKernelConnection
import com.intellij.openapi.diagnostic.thisLogger
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.jetbrains.kotlinx.jupyter.protocol.startup.KernelJupyterParams
import org.jetbrains.kotlinx.jupyter.zmq.protocol.JupyterZmqSocketType
import org.jetbrains.kotlinx.jupyter.zmq.protocol.ZmqKernelPorts
import org.jetbrains.kotlinx.jupyter.zmq.protocol.ZmqSocketWithCancellationImpl
import org.zeromq.SocketType
import org.zeromq.ZContext

/**
 * A client session of a kernel that listens on ZMQ sockets, as its connection file [params]
 * gives them. Messages go out signed on the shell, control or stdin socket that their channel
 * names; what the kernel sends on those and on iopub goes to [onMessage].
 * With [acceptShutdown], the kernel's shutdown reply closes the session; otherwise its owner does.
 */
class KernelZmqClientSession(
  sessionId: JupyterNotebookSessionId,
  private val params: KernelJupyterParams,
  private val onMessage: (JupyterMessage) -> Unit,
  private val acceptShutdown: Boolean,
) : JupyterKernelConnection {
  override val sessionId: String = sessionId.id

  private val context = ZContext()
  /**
   * Makes close act only once, even if a shutdown reply and the owner call it at the same time.
   */
  private val isClosed = AtomicBoolean(false)
  /**
   * The cast requires params to carry ZMQ ports; any other kind of ports throws while the session
   * is being constructed.
   */
  private val ports = (params.ports as ZmqKernelPorts).ports

  // The kernel answers stdin requests to the peer that sent the request on shell, so both
  // sockets carry the same identity.
  private val identity = "${this.sessionId}-${System.nanoTime()}".toByteArray()

  /**
   * The request channels use DEALER sockets that carry the shared identity; iopub uses a SUB
   * socket to receive broadcasts.
   */
  private val sockets: Map<JupyterMessageChannel, ZmqSocketWithCancellationImpl> = mapOf(
    JupyterMessageChannel.SHELL to connect(JupyterZmqSocketType.SHELL, SocketType.DEALER),
    JupyterMessageChannel.CONTROL to connect(JupyterZmqSocketType.CONTROL, SocketType.DEALER),
    JupyterMessageChannel.STDIN to connect(JupyterZmqSocketType.STDIN, SocketType.DEALER),
    JupyterMessageChannel.IOPUB to connect(JupyterZmqSocketType.IOPUB, SocketType.SUB),
  )

  /**
   * One receiving thread per socket, started only after all sockets exist. As daemon threads, they
   * do not keep the JVM alive.
   */
  init {
    sockets.forEach { (channel, socket) ->
      thread(name = "Kernel session ${this.sessionId} ${channel.value}", isDaemon = true) { receiveLoop(channel, socket) }
    }
  }

  private fun connect(type: JupyterZmqSocketType, socketType: SocketType): ZmqSocketWithCancellationImpl {
    val socket = context.createSocket(socketType)
    when (socketType) {
      // An empty prefix subscribes to every iopub message; the other sockets take the shared
      // identity instead.
      SocketType.SUB -> socket.subscribe(ByteArray(0))
      else -> socket.setIdentity(identity)
    }
    socket.connect("${params.transport ?: "tcp"}://${params.host}:${ports.getValue(type)}")
    return ZmqSocketWithCancellationImpl(context, socket, "${type.name.lowercase()} $sessionId")
  }

  override fun send(content: JupyterMessage) {
    // IOPUB is receive-only, so sending on it, or on a channel without a socket, throws.
    val socket = sockets[content.channel]?.takeIf { content.channel != JupyterMessageChannel.IOPUB }
                 ?: throw IllegalArgumentException("Cannot send on channel ${content.channel}: $content")
    // A missing parent header or missing metadata is sent as an empty JSON object, so there are
    // always four JSON parts.
    val parts = listOf<JsonNode>(
      content.header.json,
      content.parentHeader?.json ?: jackson.createObjectNode(),
      content.json.get("metadata") ?: jackson.createObjectNode(),
      content.messageContent,
    ).map { jackson.writeValueAsBytes(it) }
    socket.send(listOf(DELIMITER, sign(parts)) + parts + content.buffers)
  }

  /** The hex HMAC of the message parts under the kernel's key; empty when messages go unsigned. */
  private fun sign(parts: List<ByteArray>): ByteArray {
    val key = params.key
    if (key.isNullOrEmpty()) return ByteArray(0)
    // Example: hmac-sha256 becomes HmacSHA256, and a null scheme falls back to the same.
    val algorithm = "Hmac" + (params.signatureScheme ?: "hmac-sha256").removePrefix("hmac-").uppercase()
    val mac = Mac.getInstance(algorithm).apply { init(SecretKeySpec(key.toByteArray(), algorithm)) }
    // The signature covers exactly the four JSON parts in order, not the delimiter and not the
    // buffers.
    parts.forEach(mac::update)
    // Lowercase hex digits, sent as bytes.
    return mac.doFinal().joinToString("") { "%02x".format(it) }.toByteArray()
  }

  private fun receiveLoop(channel: JupyterMessageChannel, socket: ZmqSocketWithCancellationImpl) {
    while (true) {
      // A null receive ends this thread's loop.
      val frames = socket.receive() ?: return
      val message = try {
        parse(channel, frames).also(onMessage)
      }
      catch (e: Exception) {
        // A malformed message, or one that onMessage fails on, is logged and skipped, so the
        // channel keeps receiving.
        thisLogger().warn("Cannot handle a kernel message on ${channel.value}", e)
        continue
      }
      // The shutdown check runs after onMessage has seen the reply, so listeners get it before the
      // sockets close.
      if (acceptShutdown && message.header.json.get("msg_type")?.asText() == JupyterMessageType.SHUTDOWN_REPLY.value) close()
    }
  }

  private fun parse(channel: JupyterMessageChannel, frames: List<ByteArray>): JupyterMessage {
    // Routing identities come before the delimiter; the signature follows it.
    val start = frames.indexOfFirst { it.contentEquals(DELIMITER) } + 2
    // Example: frames [id, delimiter, sig, h, p, m, c, buf] give start 3, four JSON parts and one
    // buffer. Without a delimiter, indexOfFirst gives -1, so start is 1 and require rejects the
    // message.
    require(start >= 2 && frames.size >= start + 4) { "Malformed message of ${frames.size} frames" }
    fun part(i: Int) = jackson.readTree(frames[start + i])
    val json = jackson.createObjectNode()
    json.set<JsonNode>("header", part(0))
    json.set<JsonNode>("parent_header", part(1))
    json.set<JsonNode>("metadata", part(2))
    json.set<JsonNode>("content", part(3))
    // The receiving channel is written into the JSON, so the message records where it arrived.
    json.put("channel", channel.value)
    // Every frame after the content part becomes one of the message's binary buffers.
    return JupyterMessageBase(json, frames.drop(start + 4), JupyterProtocolSchemaFactory.createSchema())
  }

  override fun close() {
    if (!isClosed.compareAndSet(false, true)) return
    sockets.values.forEach { it.close() }
    context.close()
  }

  private companion object {
    val DELIMITER = "<IDS|MSG>".toByteArray()
  }
}
