/*
 * Implements the web-view client over a local web socket. Editor-to-view messages go straight into
 * a buffer that holds them until a client connects. Kernel messages pass through a valve that
 * feeds the same buffer and is closed by a stop message. A one-thread scheduled executor is shared
 * by the valve and a ten-second heartbeat, and dispose closes the socket and stops that executor.
 * Front-end messages are parsed by the base class and dispatched to the processors listed here,
 * and file paths requested by the view are resolved under an extension base or the notebook's
 * folder.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.monolith

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.BytesWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.StringWebSocketMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterSocketValve
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterStopMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.JupyterScriptMessageProcessor
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.local.ScriptUriConverter
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.core.jupyter.messages.JupyterMessageBuffer
import com.intellij.jupyter.core.jupyter.messages.JupyterMessageWrapper
import com.intellij.jupyter.core.jupyter.messages.MessageSink
import com.intellij.jupyter.core.jupyter.messages.processors.JupyterBoundsMessageProcessor
import com.intellij.jupyter.core.jupyter.messages.processors.JupyterCommMessageProcessor
import com.intellij.jupyter.core.jupyter.messages.processors.JupyterLogMessageProcessor
import com.intellij.jupyter.core.jupyter.messages.processors.JupyterMessageProcessor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.util.concurrency.AppExecutorUtil
import io.netty.buffer.Unpooled
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import org.jetbrains.io.webSocket.WebSocketClient
import java.nio.file.Path
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.io.path.absolute

internal open class MonolithJupyterWebViewClient(editor: Editor) : JupyterWebViewClient(editor) {
  /**
   * Volatile because it is written on socket connect, disconnect and dispose, and read from the
   * heartbeat thread and the buffer's supplier.
   */
  @Volatile
  private var messageSink: MessageSinkImpl? = null

  /**
   * The buffer accumulates the messages until the [messageSink] is set.
   */
  private val messageBuffer = JupyterMessageBuffer<Pair<ByteArray, Boolean>> { messageSink }
  /**
   * Bounded to one thread, so the heartbeat and whatever the valve schedules run one at a time.
   */
  private val timer: ScheduledExecutorService = AppExecutorUtil.createBoundedScheduledExecutorService("Jupyter socket", 1)
  /**
   * The valve forwards into the buffer rather than the socket, so kernel messages sent before a
   * client connects also wait there.
   */
  private val valve = JupyterSocketValve(timer) { messageBuffer }

  /**
   * The project is force-unwrapped, so building a client for an editor without a project throws.
   */
  override val messageProcessors = listOfNotNull(
    JupyterBoundsMessageProcessor(editor),
    JupyterCommMessageProcessor(editor.project!!, virtualFile, this),
    JupyterLogMessageProcessor(),
    JupyterScriptMessageProcessor(editor.project!!, this, virtualFile)
  )

  init {
    // Keeps the connected web socket alive
    timer.scheduleWithFixedDelay({
      messageSink?.client?.sendHeartbeat()
    }, 10L, 10L, TimeUnit.SECONDS)
  }

  override fun clientConnected(client: WebSocketClient) {
    val messageSink = MessageSinkImpl(client)
    // Buffered messages go to the new sink before the field is set, so the buffer's supplier sees
    // no sink until that backlog has been handed over.
    messageBuffer.purge(messageSink)
    this.messageSink = messageSink
  }

  override fun clientDisconnected() {
    this.messageSink = null
  }

  override fun processMessage(message: CharSequence, parsedMessage: JupyterMessageWrapper) {
    // A false result means no processor took the message, and it is only logged.
    if (!parsedMessage.process(messageProcessors)) {
      val logger = Logger.getInstance(MonolithJupyterWebViewClient::class.java)
      logger.warn("Cannot process frontend message $parsedMessage")
    }
  }

  override fun resolveFilePath(path: String): Path? {
    val file = virtualFile.file

    // Paths naming the extension base are resolved under the base stored on the notebook file, and
    // null is returned when none is stored.
    if (path.startsWith("BASE_EXTENSION_PATH")) {
      val basePath = virtualFile.file.getUserData(ScriptUriConverter.BASE_EXTENSION_PATH_KEY) ?: return null
      var clearSubPath = path.removePrefix("BASE_EXTENSION_PATH").removePrefix("/").removePrefix("\\")
      // The prefix is stripped a second time, so "BASE_EXTENSION_PATH/BASE_EXTENSION_PATH/a.js"
      // becomes "a.js".
      clearSubPath = clearSubPath.removePrefix("BASE_EXTENSION_PATH").removePrefix("/").removePrefix("\\")
      return resolveInside(basePath, clearSubPath)
    }

    // Other paths are taken relative to the notebook's folder, which is used only for files on the
    // local file system.
    if (!file.isInLocalFileSystem) return null
    val localFile = file
    val parentFile = localFile.parent
    if (!parentFile.isDirectory) return null
    return resolveInside(parentFile.toNioPath().absolute(), path)
  }

  private fun resolveInside(base: Path, subPath: String): Path? {
    val resolved = base.resolve(subPath)
    val normalizedBase = base.absolute().normalize()
    // Both paths are made absolute and normalized before the comparison, so with base /nb the path
    // "../x.js" becomes /x.js and yields null, while "out/a.js" yields /nb/out/a.js.
    return if (resolved.absolute().normalize().startsWith(normalizedBase)) resolved else null
  }

  override fun dispose() {
    // The closing frame goes out first, then the sink is cleared so nothing more is written to it,
    // and shutdown stops the heartbeat.
    messageSink?.client?.disconnect(CloseWebSocketFrame())
    messageSink = null
    timer.shutdown()
  }

  override fun sendMessageToSink(message: JupyterMessage) {
    // A stop message is never serialized or sent; it only closes the valve.
    if (message is JupyterStopMessage) {
      valve.closeValve()
      return
    }

    when (val serializedMessage = message.serialize()) {
      is BytesWebSocketMessage -> valve.sendMessageToSink(serializedMessage.bytes.array() to true)
      is StringWebSocketMessage -> valve.sendMessageToSink(serializedMessage.string.toByteArray() to false)
    }
  }

  override fun sendIntellijMessage(message: BackToFrontMessage) {
    // Editor messages become JSON bytes with the false flag and skip the valve, so closing the
    // valve does not hold them back.
    messageBuffer.sendMessageToSink(jackson.writeValueAsBytes(message) to false)
  }

  private class MessageSinkImpl(val client: WebSocketClient) : MessageSink<Pair<ByteArray, Boolean>> {
    override fun sendMessageToSink(message: Pair<ByteArray, Boolean>) {
      client.sendFrame(Unpooled.wrappedBuffer(message.first), message.second)
    }
  }

  fun closeValve() {
    valve.closeValve()
  }

  /**
   * Both overloads take frames that are already encoded: this one goes through the valve like
   * kernel traffic, the next one straight to the buffer like editor messages.
   */
  fun sendMessageToSink(data: Pair<ByteArray, Boolean>) {
    valve.sendMessageToSink(data)
  }

  fun sendIntellijMessage(data: Pair<ByteArray, Boolean>) {
    messageBuffer.sendMessageToSink(data)
  }
}
