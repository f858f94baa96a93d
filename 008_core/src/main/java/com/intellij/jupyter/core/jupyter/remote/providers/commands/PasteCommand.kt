/*
 * Base for the paste commands: run() opens a cancellable background progress titled by taskTitle
 * and calls the subclass's doExecute inside it. A CopyingCancelException ends the command quietly,
 * and any other throwable is shown in an exception dialog. The class is also a FileExistsHandler
 * that forwards to one handler created for the project, so a strategy given the command reads and
 * records the overwrite answer in one place.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.commands

import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.providers.exists.FileExistsHandler
import com.intellij.jupyter.core.jupyter.remote.providers.exists.RemoteJupyterOverwriteChoice
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress

sealed class PasteCommand(
  val project: Project
) : FileExistsHandler {

  private val fileExistsHandler = FileExistsHandler.create(project)
  /**
   * Read only when run() starts, after the subclass initializers have set it.
   */
  abstract val taskTitle: String

  suspend fun run() {
    withBackgroundProgress(project, taskTitle, TaskCancellation.cancellable()) {
      try {
        doExecute()
      }
      catch (_: FileExistsHandler.CopyingCancelException) {
        // all done correctly the user decided not to keep going
      }
      catch (t: Throwable) {
        JupyterNotification.showExceptionDialogAsync(project, t, false)
      }
    }
  }

  abstract suspend fun doExecute()

  override var fileExistsUserAnswer: RemoteJupyterOverwriteChoice
    get() = fileExistsHandler.fileExistsUserAnswer
    set(value) {
      fileExistsHandler.fileExistsUserAnswer = value
    }

  override fun shouldOverwriteExistingFile(targetDir: String, fileName: String): Boolean {
    return fileExistsHandler.shouldOverwriteExistingFile(targetDir, fileName)
  }

  override suspend fun canProceedWithRemoteFile(remoteTargetDir: JupyterRemotePath, fileName: String): Boolean {
    return fileExistsHandler.canProceedWithRemoteFile(remoteTargetDir, fileName)
  }


}
