/*
 * Contract for deciding whether a copy may go ahead when a file might already exist. It keeps a
 * remembered user answer, offers a factory for the default implementation, and defines an
 * exception that cancels the whole copy.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.exists

import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project

interface FileExistsHandler {
  var fileExistsUserAnswer: RemoteJupyterOverwriteChoice;

  fun shouldOverwriteExistingFile(targetDir: String, fileName: String): Boolean;

  suspend fun canProceedWithRemoteFile(remoteTargetDir: JupyterRemotePath, fileName: String): Boolean;

  companion object {
    fun create(project: Project): DefaultFileExistsHandler = DefaultFileExistsHandler(project)
  }

  class CopyingCancelException : RuntimeException();
}
