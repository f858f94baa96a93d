/*
 * Bridges a notebook's web preview and the IDE over a WebSocket. Text from the front end is parsed
 * into a message wrapper and dispatched to the standard processors. Kernel messages pass through a
 * valve and then a buffer to the connected client's sink. IDE-side messages (outputs, scroll,
 * repaint, widget state and script responses) are serialized with Jackson and go straight to the
 * buffer. A one-thread scheduler sends heartbeats and is also handed to the valve. File paths the
 * front end asks for are resolved only inside the extension base directory or the notebook's
 * folder.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.message.BytesWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.StringWebSocketMessage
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
import com.intellij.jupyter.core.jupyter.messages.processors.createStandardMessageProcessors
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import io.netty.buffer.Unpooled
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.jetbrains.io.webSocket.WebSocketClient

class JupyterPreviewApiSocket(listener: JupyterPreviewMessageListener, project: Project,
                              internal val notebook: BackedNotebookVirtualFile) : JupyterCefWebSocketListener, Disposable,
  JupyterKernelToFrontEndApi {
  /**
   * The Boolean in the pair is passed through to sendFrame; the senders below set it to true for
   * binary kernel payloads and false for text.
   */
  private class MessageSinkImpl(val client: WebSocketClient) : MessageSink<Pair<ByteArray, Boolean>> {
    override fun sendMessageToSink(message: Pair<ByteArray, Boolean>) {
      client.sendFrame(Unpooled.wrappedBuffer(message.first), message.second)
    }
  }

  /**
   * Volatile because connect, disconnect and dispose write it, while the heartbeat thread and the
   * buffer's lambda read it; null means no client.
   */
  @Volatile private var messageSink: MessageSinkImpl? = null

  /**
   * The sink is looked up through the lambda on each use, so the buffer follows reconnects.
   */
  private val messageBuffer = JupyterMessageBuffer<Pair<ByteArray, Boolean>> { messageSink }
  private val timer = AppExecutorUtil.createBoundedScheduledExecutorService("Jupyter socket", 1)

  /**
   * Only kernel messages go through the valve; sendIntellijMessage writes to the buffer directly.
   */
  private val valve = JupyterSocketValve<Pair<ByteArray, Boolean>>(timer) { messageBuffer }

  private val messageProcessors = createStandardMessageProcessors(listener,
                                                                  JupyterPreviewApiSocketMessageProcessorsClosure(), project,
                                                                  notebook, this)


  override fun clientConnected(client: WebSocketClient) {
    // purge runs inside also, so it receives the new sink before the field is assigned.
    messageSink = MessageSinkImpl(client).also {
      messageBuffer.purge(it)
    }
  }

  override fun clientDisconnected() {
    messageSink = null
  }

  override fun messageFromFrontEndArrived(message: CharSequence) {
    val messageWrapper = JupyterMessageWrapper.fromString(message.toString())
    messageWrapper.process(messageProcessors)
  }

  override fun resolveFilePath(path: String): Path? {
    val file = notebook.file
    // The prefix and a separator are stripped twice. For example,
    // "BASE_EXTENSION_PATH/BASE_EXTENSION_PATH/x.js" becomes "x.js". If the notebook has no stored
    // base path, the result is null.
    if (path.startsWith("BASE_EXTENSION_PATH")) {
      val sourcePath = file.getUserData(ScriptUriConverter.BASE_EXTENSION_PATH_KEY) ?: return null
      // the prefix and separators are stripped in two passes
      val clearSubPath = path.removePrefix("BASE_EXTENSION_PATH")
        .removePrefix("/")
        .removePrefix("\\")
        .removePrefix("BASE_EXTENSION_PATH")
        .removePrefix("/")
        .removePrefix("\\")
      return resolveInside(sourcePath, clearSubPath)
    }

    // Any other path is resolved against the notebook's parent directory, and only for files on
    // the local file system.
    if (!file.isInLocalFileSystem) {
      return null
    }
    val parent = file.parent
    if (parent.isDirectory) {
      return resolveInside(parent.toNioPath(), path)
    }
    return null
  }

  /**
   * Both paths are normalized before the prefix check, so ".." cannot escape. With base /a, "../b"
   * normalizes to /b, which is not under /a, so the result is null.
   */
  private fun resolveInside(base: Path, subPath: String): Path? {
    val normalizedBase = base.toAbsolutePath().normalize()
    val resolved = normalizedBase.resolve(subPath).normalize()
    return if (resolved.startsWith(normalizedBase)) resolved else null
  }

  init {
    // Sends a heartbeat every 10 seconds, starting 10 seconds after construction; it does nothing
    // while no client is connected.
    timer.scheduleWithFixedDelay({ messageSink?.client?.sendHeartbeat() }, 10, 10, TimeUnit.SECONDS)
  }

  internal fun updateOutputs(outputs: UpdateOutputs) {
    sendIntellijMessage(outputs)
  }

  internal fun setWidgetScriptResponse(code: ScriptLoaderMessageType, payload: Any?) {
    sendIntellijMessage(BackToFrontScriptMessage(code.code, payload))
  }

  internal fun scrollToOffset(offset: Int) {
    sendIntellijMessage(BackToFrontScrollToOffsetMessage(offset))
  }

  internal fun repaintOutputs(outputIds: Array<String>) {
    sendIntellijMessage(BackToFrontRepaintOutputsMessage(outputIds))
  }

  internal fun setWidgetState(state: JsonNode) {
    sendIntellijMessage(WidgetStateMessage(state))
  }

  /**
   * Closes the client before clearing the sink, then stops the scheduler, which ends both the
   * heartbeats and the valve's timer work.
   */
  override fun dispose() {
    messageSink?.client?.disconnect(CloseWebSocketFrame())
    messageSink = null
    timer.shutdown()
  }

  private fun sendIntellijMessage(message: BackToFrontMessage) {
    messageBuffer.sendMessageToSink(jackson.writeValueAsBytes(message) to false)
  }

  override fun sendMessageToSink(message: JupyterMessage) {
    // A stop message only closes the valve and is never serialized or sent.
    if (message is JupyterStopMessage) {
      valve.closeValve()
      return
    }
    // Binary serializations are tagged true and strings are tagged false.
    when (val data = message.serialize()) {
      is BytesWebSocketMessage -> {
        valve.sendMessageToSink(data.bytes.array() to true)
      }
      is StringWebSocketMessage -> {
        valve.sendMessageToSink(data.string.toByteArray() to false)
      }
    }
  }
}
