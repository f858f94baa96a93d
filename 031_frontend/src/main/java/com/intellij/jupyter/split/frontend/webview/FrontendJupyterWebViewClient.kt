/*
 * Bridges a frontend notebook web view to the backend's web view client. init starts collecting
 * the backend's message flow into a buffer, and clientConnected first purges the buffered messages
 * into the new socket and then makes it the target for later messages. Messages from the web view
 * and file path lookups are forwarded to the backend under this editor's id. Each editor keeps one
 * client in its user data, and the client is disposed with the editor, which stops the collection
 * and disconnects the socket.
 */
package com.intellij.jupyter.split.frontend.webview

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.webHandlers.JupyterCefWebSocketListener
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.messages.JupyterMessageBuffer
import com.intellij.jupyter.core.jupyter.messages.MessageSink
import com.intellij.jupyter.split.common.RemoteJupyterWebViewClientApi
import com.intellij.jupyter.split.common.WebViewBackToFrontMessage
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.remoteApiDescriptor
import io.netty.buffer.Unpooled
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.jetbrains.io.webSocket.WebSocketClient
import java.nio.file.Path

/**
 * The frontend's web view client of a notebook editor: the web view's socket is served by the backend's client through
 * [RemoteJupyterWebViewClientApi]. Messages from the backend are kept until a web socket is connected.
 */
class FrontendJupyterWebViewClient private constructor(private val editor: Editor) : JupyterCefWebSocketListener, Disposable {
  /**
   * Volatile because the buffer's sink lambda reads it from the collecting coroutine, while
   * connect, disconnect and dispose set it.
   */
  @Volatile
  private var socket: WebSocketClient? = null
  /**
   * While no socket is connected, the lambda yields null instead of a sink.
   */
  private val buffer = JupyterMessageBuffer<WebViewBackToFrontMessage> { socket?.let(::SocketSink) }
  private var collecting: Job? = null

  override val virtualFile: BackedNotebookVirtualFile
    get() = editor.notebookFile

  /** Starts taking the backend's messages for this editor's web view; a second call does nothing. */
  fun init() {
    if (collecting != null) return
    // The job is kept so that a second init can see it and dispose can cancel it.
    collecting = launchBackground {
      api().getBackToFrontMessageFlow(editor.editorId()).collect { buffer.sendMessageToSink(it) }
    }
  }

  override fun clientConnected(client: WebSocketClient) {
    val sink = SocketSink(client)
    // Buffered messages are purged into the new socket before it becomes the sink, so they reach
    // it ahead of newer ones.
    buffer.purge(sink)
    socket = client
  }

  override fun clientDisconnected() {
    socket = null
  }

  override fun messageFromFrontEndArrived(message: CharSequence) {
    val text = message.toString()
    // The message is copied to a String first and then sent in the background, so the caller does
    // not wait for the backend.
    launchBackground { api().messageFromFrontEndArrived(editor.editorId(), text) }
  }

  override fun resolveFilePath(path: String): Path? {
    // Blocks the calling thread until the backend answers; the result is null when the backend has
    // no client for the editor or cannot resolve the path.
    val resolved = runBlocking { api().resolveFilePath(editor.editorId(), path) } ?: return null
    return Path.of(resolved)
  }

  override fun dispose() {
    collecting?.cancel()
    socket?.disconnect(CloseWebSocketFrame())
    socket = null
    // Clears the key so that a later getOrCreate on this editor makes a new client.
    editor.putUserData(KEY, null)
  }

  private class SocketSink(private val client: WebSocketClient) : MessageSink<WebViewBackToFrontMessage> {
    override fun sendMessageToSink(message: WebViewBackToFrontMessage) {
      client.sendFrame(Unpooled.wrappedBuffer(message.bytes), message.isBinary)
    }
  }

  companion object {
    private val KEY = Key.create<FrontendJupyterWebViewClient>("FrontendJupyterWebViewClient")

    private suspend fun api(): RemoteJupyterWebViewClientApi = RemoteApiProviderService.resolve(remoteApiDescriptor<RemoteJupyterWebViewClientApi>())

    /** The editor's client, made on first use and disposed with the editor. */
    fun getOrCreate(editor: Editor): FrontendJupyterWebViewClient {
      editor.getUserData(KEY)?.let { return it }
      val client = FrontendJupyterWebViewClient(editor)
      editor.putUserData(KEY, client)
      // The client is disposed together with the editor; an editor that is not an EditorEx fails
      // the cast here.
      Disposer.register((editor as EditorEx).disposable, client)
      return client
    }
  }
}
