/*
 * Carries the background, dark and newUI values for the frontend theme, all as strings. sendEvent
 * passes them to the editor's web client.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.WEB_SOCKET_KEY
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.openapi.editor.Editor

/**
 * Message to command to update the UI theme of the frontend web application.
 */
class BackToFrontUpdateUIThemeMessage(
  val background: String,
  val dark: String,
  val newUI: String
) : BackToFrontMessage {
  override val type: String = "updateUITheme"

  companion object {
    fun sendEvent(editor: Editor, background: String, dark: String, newUI: String) {
      val socket: JupyterWebViewClient? = editor.getUserData(WEB_SOCKET_KEY)

      // If the editor has no web client, the update is dropped; the three values are passed on
      // unchanged, in the same order.
      socket?.let {
        it.updateUITheme(background, dark, newUI)
      }
    }
  }
}
