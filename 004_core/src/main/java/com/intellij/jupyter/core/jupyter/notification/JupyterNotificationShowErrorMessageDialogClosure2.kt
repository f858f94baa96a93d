/*
 * A suspend function object that, when invoked with a coroutine scope, shows a modal error dialog.
 * The dialog carries the given message and the Jupyter notification title, and is shown inside a
 * write-intent read action.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.CoroutineScope

internal class JupyterNotificationShowErrorMessageDialogClosure2(
  private val project: Project?,
  private val message: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    writeIntentReadAction {
      Messages.showErrorDialog(project, message, JupyterBundle.message("notification.title.jupyter"))
    }
  }
}
