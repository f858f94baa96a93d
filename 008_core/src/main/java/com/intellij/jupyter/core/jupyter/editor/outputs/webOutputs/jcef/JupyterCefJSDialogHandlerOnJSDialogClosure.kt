/*
 * Answers a JavaScript alert, confirm or prompt from the browser with a modal IDE dialog. The
 * dialog type selects which dialog to show and produces a pair: whether the user accepted, and the
 * text to return. That pair and the browser callback are then handed to a separately launched
 * task, so the callback is not called on this coroutine.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.openapi.ui.Messages

import kotlinx.coroutines.CoroutineScope

import org.cef.callback.CefJSDialogCallback
import org.cef.handler.CefJSDialogHandler

/**
 * Shows the requested JS dialog and passes the user's answer back to the browser in the background.
 */
internal class JupyterCefJSDialogHandlerOnJSDialogClosure(private val dialogType: CefJSDialogHandler.JSDialogType?,
                                                          private val messageText: String,
                                                          private val defaultPromptText: String,
                                                          private val callback: CefJSDialogCallback) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The first value is the accepted flag and the second is the reply text. Only a prompt can
    // return text that the user typed.
    val result: Pair<Boolean, String?> =
      when (dialogType) {
        // With no dialog type, nothing is shown and the call counts as accepted with empty text.
        null -> Pair(true, "")
        CefJSDialogHandler.JSDialogType.JSDIALOGTYPE_CONFIRM -> {
          val res = Messages.showOkCancelDialog(messageText,
                                                JupyterBundle.message("jupyter.server.run.configuration.type.name"),
                                                Messages.getQuestionIcon())
          Pair(res == Messages.OK, "")
        }
        CefJSDialogHandler.JSDialogType.JSDIALOGTYPE_PROMPT -> {
          val inputDialog = Messages.showMultilineInputDialog(null, messageText, JupyterBundle.message("jupyter.server.run.configuration.type.name"),
                                                              defaultPromptText, Messages.getQuestionIcon(), null)
          // If the prompt is cancelled, the input is null, so the pair is (false, null).
          Pair(inputDialog != null, inputDialog)
        }
        CefJSDialogHandler.JSDialogType.JSDIALOGTYPE_ALERT -> {
          Messages.showWarningDialog(null, messageText, JupyterBundle.message("jupyter.server.run.configuration.type.name"))
          Pair(true, "")// Just show the message
        }
      }
    launchBackground(JupyterCefJSDialogHandlerOnJSDialogClosure1x1(callback, result))
  }
}
