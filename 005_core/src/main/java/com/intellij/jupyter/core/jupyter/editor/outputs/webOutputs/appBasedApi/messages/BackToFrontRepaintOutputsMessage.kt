/*
 * Carries the ids of the outputs that the web frontend should repaint; sendEvent hands the ids to
 * the web client stored on the editor.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.WEB_SOCKET_KEY
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.openapi.editor.Editor

/**
 * Message to command to repaint outputs with given Ids.
 */
class BackToFrontRepaintOutputsMessage(val outputIds: Array<String>) : BackToFrontMessage {
  override val type: String = "repaintOutputs"

  companion object {
    fun sendEvent(editor: Editor, visibleOutputs: Array<String>) {
      // If no web client is attached to the editor, nothing is sent and the call does nothing.
      val socket: JupyterWebViewClient? = editor.getUserData(WEB_SOCKET_KEY)

      socket?.let {
        // No message object is built here; the ids go straight to the client's repaintOutputs.
        socket.repaintOutputs(visibleOutputs)
      }
    }
  }
}
