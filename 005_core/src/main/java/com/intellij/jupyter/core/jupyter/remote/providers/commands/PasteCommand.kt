/*
 * Runs a paste operation inside a cancellable background progress task whose title each subclass
 * supplies, and delegates file-exists handling to a handler created for the project. Subclasses
 * put the actual work in doExecute. A CopyingCancelException from that work is swallowed, and any
 * other failure is shown in a dialog.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.commands

import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.providers.exists.FileExistsHandler
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress

sealed class PasteCommand(
  val project: Project,
) : FileExistsHandler by FileExistsHandler.create(project) {
  abstract val taskTitle: String

  suspend fun run(): Unit = withBackgroundProgress(project, taskTitle, TaskCancellation.cancellable()) {
    try {
      doExecute()
    }
    catch (_: FileExistsHandler.CopyingCancelException) {
      // The user cancelled the copy; nothing to report.
    }
    catch (throwable: Throwable) {
      // Every other failure from doExecute is reported to the user here, so it does not propagate
      // out of run.
      JupyterNotification.showExceptionDialogAsync(project, throwable, false)
    }
  }

  abstract suspend fun doExecute()
}
