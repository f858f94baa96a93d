/*
 * Asks the frontend to repaint outputs by id; sendEvent hands the ids to the socket stored on the
 * editor under WEB_SOCKET_KEY and does nothing if none is attached.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.WEB_SOCKET_KEY
import com.intellij.openapi.editor.Editor

class BackToFrontRepaintOutputsMessage(val outputIds: Array<String>) : BackToFrontMessage {
  override val type = ID

  companion object {
    const val ID = "repaintOutputs"

    fun sendEvent(editor: Editor, visibleOutputs: Array<String>) {
      val socket = editor.getUserData(WEB_SOCKET_KEY)
      socket?.repaintOutputs(visibleOutputs)
    }
  }
}
