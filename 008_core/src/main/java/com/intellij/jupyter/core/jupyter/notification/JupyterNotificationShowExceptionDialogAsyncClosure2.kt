/*
 * Lets a coroutine open the Jupyter exception dialog by running
 * JupyterNotification.showExceptionDialog when this suspend function is invoked.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

internal class JupyterNotificationShowExceptionDialogAsyncClosure2(
  private val project: Project?,
  private val throwable: Throwable,
  private val showSettingsAction: Boolean,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The dialog call runs inside writeIntentReadAction, so it holds the write-intent lock while
    // it runs.
    writeIntentReadAction {
      JupyterNotification.showExceptionDialog(project, throwable, showSettingsAction)
    }
  }
}
