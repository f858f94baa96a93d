/*
 * Asks the frontend to scroll to an offset; sendEvent passes it to the editor's socket under
 * WEB_SOCKET_KEY and does nothing without one.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.WEB_SOCKET_KEY
import com.intellij.openapi.editor.Editor

class BackToFrontScrollToOffsetMessage(val offset: Int) : BackToFrontMessage {

  override val type: String = ID

  companion object {
    const val ID = "scrollToOffset"

    fun sendEvent(editor: Editor, offset: Int) {
      val socket = editor.getUserData(WEB_SOCKET_KEY)
      socket?.scrollToOffset(offset)
    }
  }
}
