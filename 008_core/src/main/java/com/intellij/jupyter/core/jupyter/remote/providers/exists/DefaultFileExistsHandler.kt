/*
 * Decides whether a copy may write a file into a remote directory. canProceedWithRemoteFile asks
 * the remote for an existing node and, when one is found, defers to shouldOverwriteExistingFile.
 * That method shows a dialog unless an earlier answer of skip all or overwrite all is remembered
 * in fileExistsUserAnswer, which is shared state across calls on the same handler instance. A
 * failed existence check notifies the user and aborts the copy with CopyingCancelException instead
 * of returning false.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.exists

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.providers.exists.RemoteJupyterOverwriteChoice.OVERWRITE
import com.intellij.jupyter.core.jupyter.remote.providers.exists.RemoteJupyterOverwriteChoice.OVERWRITE_ALL
import com.intellij.jupyter.core.jupyter.remote.providers.exists.RemoteJupyterOverwriteChoice.SKIP
import com.intellij.jupyter.core.jupyter.remote.providers.exists.RemoteJupyterOverwriteChoice.SKIP_ALL
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.project.Project
import com.intellij.refactoring.RefactoringBundle

class DefaultFileExistsHandler(val project: Project) : FileExistsHandler {
  /**
   * The starting value SKIP remembers nothing, since only SKIP_ALL and OVERWRITE_ALL short-circuit
   * the dialog.
   */
  override var fileExistsUserAnswer: RemoteJupyterOverwriteChoice = SKIP

  override fun shouldOverwriteExistingFile(targetDir: String, fileName: String): Boolean {
    val result = when (fileExistsUserAnswer) {
      SKIP_ALL -> SKIP
      OVERWRITE_ALL -> OVERWRITE
      else -> {
        // The dialog runs on the UI thread, and the caller blocks until the user answers.
        val userAnswer = invokeAndWaitIfNeeded {
          RemoteJupyterOverwriteChoice.askUser(
            project, targetDir, fileName,
            RefactoringBundle.message("copy.handler.copy.files.directories"),
            true
          )
        }
        // Only the all choices are stored; a single OVERWRITE or SKIP applies to this file alone,
        // so the next conflict prompts again.
        when (userAnswer) {
          SKIP_ALL -> {
            fileExistsUserAnswer = userAnswer
            SKIP
          }
          OVERWRITE_ALL -> {
            fileExistsUserAnswer = userAnswer
            OVERWRITE
          }
          OVERWRITE -> userAnswer
          SKIP -> userAnswer
        }
      }
    }
    return result == OVERWRITE
  }

  override suspend fun canProceedWithRemoteFile(remoteTargetDir: JupyterRemotePath, fileName: String): Boolean {
    // Check if a file with the given name already exists in the target directory
    val fileExists =
      if (fileExistsUserAnswer != OVERWRITE_ALL) {
        try {
          isRemoteFileExists(remoteTargetDir, fileName)
        }
        catch (e: Throwable) {
          // The error is reported without being rethrown; the UNKNOWN result below turns it into a
          // cancel.
          JupyterNotification.notifyRfsError(
            project,
            JupyterRemoteBundle.message("Jupyter.remote.unknown.remote.file.status.copying.aborted", remoteTargetDir.resolve(fileName).fullPath),
            false, e
          )
          RemoteFileExistsCheckResult.UNKNOWN
        }
      }
      else {
        return true
      }

    when (fileExists) {
      RemoteFileExistsCheckResult.YES -> {
        if (!shouldOverwriteExistingFile(remoteTargetDir.jupyterPath, fileName)) {
          return false
        }
      }
      RemoteFileExistsCheckResult.NO -> { }
      // An unknown status aborts the whole copy rather than skipping this one file.
      RemoteFileExistsCheckResult.UNKNOWN -> throw FileExistsHandler.CopyingCancelException()
    }
    return true
  }

  private suspend fun isRemoteFileExists(
    remoteDirectory: JupyterRemotePath,
    fileName: String
  ): RemoteFileExistsCheckResult {
    val remotePath = remoteDirectory.resolve(fileName)
    val fileContentsApi = remoteDirectory.fileContentsApi
    // A missing contents API and an absent node both yield NO.
    val info = fileContentsApi?.getFileNode(remotePath, false)
    val result = if (info != null) RemoteFileExistsCheckResult.YES else RemoteFileExistsCheckResult.NO
    return result
  }
}
