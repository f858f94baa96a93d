/*
 * Asks the user whether to stop a managed server, showing the dialog on the EDT inside a
 * write-intent read action.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

object JupyterServerSdkUtil {
  /**
   * Asks the user whether to stop the server or keep it running.
   */
  suspend fun askUserToStopOrRestart(@Nls title: String, @Nls message: String): ProcessCloseConfirmation =
    withContext(Dispatchers.EDT) {
      writeIntentReadAction {
        Messages.showOkCancelDialog(null, message, title,
          JupyterBundle.message("dialog.connection.settings.changed.stop.button"),
          JupyterBundle.message("dialog.connection.settings.changed.restart.keep.running"),
          Messages.getQuestionIcon())
      }
    }.let {
      // Only the OK result, labelled as the stop button, yields TERMINATE; the second button or
      // closing the dialog yields DISCONNECT, leaving the server running.
      when (it) {
        Messages.OK -> ProcessCloseConfirmation.TERMINATE
        else -> ProcessCloseConfirmation.DISCONNECT
      }
    }
}
