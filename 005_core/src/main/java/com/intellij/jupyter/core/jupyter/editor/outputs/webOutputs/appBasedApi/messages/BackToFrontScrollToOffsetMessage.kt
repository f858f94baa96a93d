/*
 * Carries an editor offset for the web frontend to scroll to; sendEvent passes the offset to the
 * web client stored on the editor.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.WEB_SOCKET_KEY
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.openapi.editor.Editor

/**
 * Message to scroll to a certain offset in the editor.
 */
class BackToFrontScrollToOffsetMessage(
  val offset: Int
) : BackToFrontMessage {
  override val type: String = "scrollToOffset"

  companion object {
    fun sendEvent(editor: Editor, offset: Int) {
      val socket: JupyterWebViewClient? = editor.getUserData(WEB_SOCKET_KEY)

      // If the editor has no web client, the offset is dropped.
      socket?.let {
        it.scrollToOffset(offset)
      }
    }
  }
}
