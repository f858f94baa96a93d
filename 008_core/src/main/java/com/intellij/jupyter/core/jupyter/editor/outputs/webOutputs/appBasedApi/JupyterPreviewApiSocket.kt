/*
 * Bridges a notebook's web output page and the IDE over a WebSocket. Kernel messages and IDE
 * commands are serialized to byte frames and sent to whichever client is connected, and text from
 * the page is parsed and handed to the standard message processors. Outgoing frames pass through a
 * JupyterMessageBuffer whose sink is the current client, so they wait while no client is
 * connected. Kernel messages first go through a JupyterSocketValve that a stop message closes for
 * a while, but IDE commands skip it. One single-threaded timer drives both the heartbeat and the
 * valve, and dispose shuts it down.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.message.BytesWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.StringWebSocketMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.CellOutputBounds
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontRepaintOutputsMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontScrollToOffsetMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.UpdateOutputs
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.WidgetStateMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.BackToFrontScriptMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.ScriptLoaderMessageType
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.local.ScriptUriConverter
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.webHandlers.JupyterCefWebSocketListener
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.messages.JupyterMessageBuffer
import com.intellij.jupyter.core.jupyter.messages.JupyterMessageWrapper
import com.intellij.jupyter.core.jupyter.messages.MessageSink
import com.intellij.jupyter.core.jupyter.messages.processors.JupyterMessageProcessor
import com.intellij.jupyter.core.jupyter.messages.processors.createStandardMessageProcessors
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import io.netty.buffer.Unpooled
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import org.jetbrains.io.webSocket.WebSocketClient
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class JupyterPreviewApiSocket(
  listener: JupyterPreviewMessageListener,
  project: Project,
  override val virtualFile: BackedNotebookVirtualFile
) : JupyterCefWebSocketListener, Disposable, JupyterKernelToFrontEndApi {
  /**
   * The lambda reads messageSink on each use, so while no client is connected the sink is null and
   * frames stay in this buffer.
   */
  private val messageBuffer = JupyterMessageBuffer<Pair<ByteArray, Boolean>> {
    messageSink
  }

  /**
   * Written by connect, disconnect and dispose and read by the heartbeat task on the timer thread,
   * hence volatile.
   */
  @Volatile
  private var messageSink: MessageSinkImpl? = null

  /**
   * Capped at one thread, so heartbeats and valve reopenings run one at a time.
   */
  private val timer = AppExecutorUtil.createBoundedScheduledExecutorService("Jupyter socket", 1)

  private val valve = JupyterSocketValve<Pair<ByteArray, Boolean>>(timer) {
    messageBuffer
  }

  private val messageProcessors: List<JupyterMessageProcessor<*>> = createStandardMessageProcessors(
    listener,
    object : TypeReference<Array<CellOutputBounds>>() {},
    project,
    virtualFile,
    this,
  )

  init {
    // Sends a heartbeat every 10 seconds after an initial 10-second delay, and does nothing while
    // no client is connected.
    timer.scheduleWithFixedDelay({
      messageSink?.client?.sendHeartbeat()
    }, 10, 10, TimeUnit.SECONDS)
  }

  override fun clientConnected(client: WebSocketClient) {
    val impl = MessageSinkImpl(client)
    // Queued frames are purged into the new client before it is published as messageSink, so
    // earlier output reaches it first.
    messageBuffer.purge(impl)
    messageSink = impl
  }


  override fun clientDisconnected() {
    messageSink = null
  }

  override fun messageFromFrontEndArrived(message: CharSequence) {
    val messageWrapper = JupyterMessageWrapper.fromString(message.toString())
    messageWrapper.process(messageProcessors)
  }

  override fun resolveFilePath(path: String): Path? {
    val file = virtualFile.file

    // A path with this marker resolves under the directory stored on the file under
    // BASE_EXTENSION_PATH_KEY after the marker and a separating slash or backslash are stripped,
    // e.g. BASE_EXTENSION_PATH/lib/a.js becomes lib/a.js. With no stored directory the result is
    // null.
    if (path.startsWith("BASE_EXTENSION_PATH")) {
      val sourcePath = virtualFile.file.getUserData(ScriptUriConverter.BASE_EXTENSION_PATH_KEY) ?: return null
      val clearSubPath = path
        .removePrefix("BASE_EXTENSION_PATH")
        .removePrefix("/")
        .removePrefix("\\")
        .removePrefix("BASE_EXTENSION_PATH")
        .removePrefix("/")
        .removePrefix("\\")
      return resolveInside(sourcePath, clearSubPath)
    } else if (!file.isInLocalFileSystem) {
      return null
    }
    val parent = file.parent
    if (!parent.isDirectory) return null
    val basePath = parent.toNioPath()
    return resolveInside(basePath.toAbsolutePath(), path)
  }

  private fun resolveInside(base: Path, subPath: String): Path? {
    val normalizedBase = base.normalize()
    // Both paths are normalized before comparing so '..' segments collapse, and a result outside
    // base gives null, e.g. base /nb with ../etc/x resolves to /etc/x and is rejected.
    val resolved = normalizedBase.resolve(subPath).normalize()
    return if (resolved.startsWith(normalizedBase)) resolved else null
  }

  internal fun updateOutputs(outputs: UpdateOutputs) {
    sendIntellijMessage(outputs)
  }

  internal fun setWidgetScriptResponse(code: ScriptLoaderMessageType, payload: Any?) {
    sendIntellijMessage(
      BackToFrontScriptMessage(code.code, payload)
    )
  }

  internal fun scrollToOffset(offset: Int) {
    sendIntellijMessage(
      BackToFrontScrollToOffsetMessage(offset)
    )
  }

  internal fun repaintOutputs(outputIds: Array<String>) {
    sendIntellijMessage(
      BackToFrontRepaintOutputsMessage(outputIds)
    )
  }

  internal fun setWidgetState(state: JsonNode) {
    sendIntellijMessage(
      WidgetStateMessage(state)
    )
  }

  override fun dispose() {
    // Once the timer is shut down, closeValve no longer schedules a reopening.
    messageSink?.client?.disconnect(CloseWebSocketFrame())
    messageSink = null
    timer.shutdown()
  }

  override fun sendMessageToSink(message: JupyterMessage) {
    // A stop message is not forwarded; it only closes the valve so later kernel messages are held
    // for a while.
    if (message is JupyterStopMessage) {
      valve.closeValve()
      return
    }

    // The Boolean travels with the bytes to MessageSinkImpl as sendFrame's flag: true for byte
    // payloads, false for string payloads.
    when (val data = message.serialize()) {
      is BytesWebSocketMessage -> {
        valve.sendMessageToSink(data.bytes.array() to true)
      }

      is StringWebSocketMessage -> {
        valve.sendMessageToSink(data.string.toByteArray() to false)
      }
    }
  }

  private fun sendIntellijMessage(message: BackToFrontMessage) {
    // IDE commands are serialized to JSON and go straight to messageBuffer, bypassing the valve,
    // so a stop message does not delay them.
    messageBuffer.sendMessageToSink(jackson.writeValueAsBytes(message) to false)
  }

  private class MessageSinkImpl(val client: WebSocketClient) : MessageSink<Pair<ByteArray, Boolean>> {
    override fun sendMessageToSink(message: Pair<ByteArray, Boolean>) {
      client.sendFrame(Unpooled.wrappedBuffer(message.first), message.second)
    }
  }
}
