/*
 * Decides whether a file may be written into a remote Jupyter directory that might already hold a
 * file of the same name. canProceedWithRemoteFile looks up the remote file and, only if it exists,
 * calls shouldOverwriteExistingFile, which shows a prompt to the user. A SKIP_ALL or OVERWRITE_ALL
 * answer is kept in fileExistsUserAnswer and answers every later call on the same instance without
 * prompting. A failed lookup notifies the user and cancels the copying with an exception.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.exists

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.project.Project
import com.intellij.refactoring.RefactoringBundle

class DefaultFileExistsHandler(val project: Project) : FileExistsHandler {
  /**
   * Starts as SKIP, which the else branch treats like a one-file answer, so the first conflict
   * always prompts.
   */
  override var fileExistsUserAnswer: RemoteJupyterOverwriteChoice = RemoteJupyterOverwriteChoice.SKIP

  override fun shouldOverwriteExistingFile(targetDir: String, fileName: String): Boolean = when (fileExistsUserAnswer) {
    RemoteJupyterOverwriteChoice.SKIP_ALL -> false
    RemoteJupyterOverwriteChoice.OVERWRITE_ALL -> true
    else -> {
      // Runs the dialog on the event dispatch thread and blocks the caller until the user answers.
      val userAnswer = invokeAndWaitIfNeeded {
        RemoteJupyterOverwriteChoice.askUser(project, targetDir, fileName, RefactoringBundle.message("copy.handler.copy.files.directories"), true)
      }

      when (userAnswer) {
        RemoteJupyterOverwriteChoice.SKIP_ALL -> {
          fileExistsUserAnswer = userAnswer
          false
        }

        RemoteJupyterOverwriteChoice.OVERWRITE_ALL -> {
          fileExistsUserAnswer = userAnswer
          true
        }

        RemoteJupyterOverwriteChoice.OVERWRITE -> true
        RemoteJupyterOverwriteChoice.SKIP -> false
      }
    }
  }

  override suspend fun canProceedWithRemoteFile(remoteTargetDir: JupyterRemotePath, fileName: String): Boolean {
    // Only OVERWRITE_ALL skips the remote lookup; under SKIP_ALL a missing file must still be
    // copied.
    if (fileExistsUserAnswer == RemoteJupyterOverwriteChoice.OVERWRITE_ALL) return true
    val checkResult = try {
      isRemoteFileExists(remoteTargetDir, fileName)
    }
    catch (ex: Throwable) {
      JupyterNotification.notifyRfsError(project, JupyterRemoteBundle.message("Jupyter.remote.unknown.remote.file.status.copying.aborted", remoteTargetDir.resolve(fileName).fullPath), "unknown.remote.file.status.copying.aborted", false, ex)
      RemoteFileExistsCheckResult.UNKNOWN
    }
    when (checkResult) {
      RemoteFileExistsCheckResult.YES -> {
        if (!shouldOverwriteExistingFile(remoteTargetDir.jupyterPath, fileName)) return false
      }
      RemoteFileExistsCheckResult.NO -> {}
      // UNKNOWN comes only from the catch above, so a failed lookup aborts the whole copying
      // instead of skipping one file.
      RemoteFileExistsCheckResult.UNKNOWN -> throw FileExistsHandler.CopyingCancelException()
    }
    return true
  }

  private suspend fun isRemoteFileExists(remoteDirectory: JupyterRemotePath, fileName: String): RemoteFileExistsCheckResult {
    val remotePath = remoteDirectory.resolve(fileName)
    // A null contents API gives a null node, so it counts as NO.
    val fileNode = remoteDirectory.getFileContentsApi()?.getFileNode(remotePath, false)
    return if (fileNode != null) RemoteFileExistsCheckResult.YES else RemoteFileExistsCheckResult.NO
  }
}
