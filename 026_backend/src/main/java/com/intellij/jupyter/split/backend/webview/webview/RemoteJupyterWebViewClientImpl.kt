package com.intellij.jupyter.split.backend.webview.webview

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.WEB_SOCKET_KEY
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.split.common.RemoteJupyterWebViewClientApi
import com.intellij.jupyter.split.common.WebViewBackToFrontMessage
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.openapi.util.UserDataHolderBase
import fleet.rpc.core.RpcFlow
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emptyFlow
import org.jetbrains.io.webSocket.WebSocketClient

/**
 * Backend side of [RemoteJupyterWebViewClientApi]: the frontend's web view of a notebook editor talks to the backend's web view
 * client of that editor. What the client sends to its web view goes out on the back-to-front flow; what the frontend's web view
 * sends is handed to the client.
 */
internal object RemoteJupyterWebViewClientImpl : RemoteJupyterWebViewClientApi {
  /**
   * While the flow is collected, the editor's client sees it as its connected web socket; when the collector stops, the client is
   * told the socket is gone. An editor without a client gives an empty flow.
   */
  override suspend fun getBackToFrontMessageFlow(editorId: EditorId): RpcFlow<WebViewBackToFrontMessage> {
    // Without an editor or a client, the empty flow completes at once and the frontend gets
    // nothing.
    val client = findClient(editorId) ?: return RpcFlow(emptyFlow())
    return RpcFlow(callbackFlow {
      // channel belongs to the callbackFlow, so frames the client sends become items of this flow.
      client.clientConnected(FlowWebSocketClient(channel))
      // awaitClose holds the flow open until the collector cancels or the socket closes the
      // channel; either way the client is told.
      awaitClose { client.clientDisconnected() }
    })
  }

  override suspend fun messageFromFrontEndArrived(editorId: EditorId, message: String) {
    findClient(editorId)?.messageFromFrontEndArrived(message)
  }

  override suspend fun resolveFilePath(editorId: EditorId, path: String): String? {
    // Null when the editor, its client or the resolved path is missing.
    return findClient(editorId)?.resolveFilePath(path)?.toString()
  }

  private fun findClient(editorId: EditorId): JupyterWebViewClient? = editorId.findEditorOrNull()?.getUserData(WEB_SOCKET_KEY)

  /** A web socket whose frames become messages of the back-to-front flow. */
  private class FlowWebSocketClient(private val channel: SendChannel<WebViewBackToFrontMessage>) : UserDataHolderBase(), WebSocketClient {
    override fun sendFrame(buffer: ByteBuf, isBinary: Boolean) {
      // sendFrame cannot suspend, so the message is offered with trySend; the bytes are copied out
      // of the buffer first.
      channel.trySend(WebViewBackToFrontMessage(ByteBufUtil.getBytes(buffer), isBinary))
    }

    override fun sendHeartbeat() {}

    override fun disconnect(frame: CloseWebSocketFrame) {
      // Closing the channel ends the flow and runs the awaitClose block.
      channel.close()
    }
  }
}
