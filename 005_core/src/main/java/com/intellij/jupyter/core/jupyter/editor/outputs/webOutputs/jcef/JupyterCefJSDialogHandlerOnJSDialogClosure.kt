/*
 * Answers a JavaScript alert, confirm or prompt from a CEF browser with a modal IDE dialog, then
 * passes the outcome back to CEF through its callback. Each branch produces a pair of a success
 * flag and the user's text, and the callback is completed in a background coroutine once the
 * dialog has closed.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.CoroutineScope
import org.cef.callback.CefJSDialogCallback
import org.cef.handler.CefJSDialogHandler.JSDialogType

internal class JupyterCefJSDialogHandlerOnJSDialogClosure(
  private val dialogType: JSDialogType?,
  private val messageText: String?,
  private val defaultPromptText: String?,
  private val callback: CefJSDialogCallback?,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val (result, userInput) = when (dialogType) {
      JSDialogType.JSDIALOGTYPE_ALERT -> {
        // Each modal dialog is shown inside writeIntentReadAction.
        writeIntentReadAction {
          Messages.showWarningDialog(null, messageText, JupyterBundle.message("jupyter.server.run.configuration.type.name"))
          // An alert has no choice to make, so it always reports success with empty text.
          true to ""
        }
      }
      JSDialogType.JSDIALOGTYPE_CONFIRM -> {
        writeIntentReadAction {
          // Only the OK button counts as confirmation, and any other answer reports false.
          val res = Messages.showOkCancelDialog(messageText, JupyterBundle.message("jupyter.server.run.configuration.type.name"),
                                                Messages.getQuestionIcon())
          (res == Messages.OK) to ""
        }
      }
      JSDialogType.JSDIALOGTYPE_PROMPT -> {
        writeIntentReadAction {
          // A cancelled prompt returns null, which gives false and passes null as the user input.
          val inputDialog = Messages.showMultilineInputDialog(null, messageText,
                                                              JupyterBundle.message("jupyter.server.run.configuration.type.name"), defaultPromptText,
                                                              Messages.getQuestionIcon(), null)
          (inputDialog != null) to inputDialog
        }
      }
      // A null dialog type is answered with success at once, without showing a dialog.
      null -> true to ""
    }

    launchBackground {
      callback?.Continue(result, userInput)
    }
  }
}
