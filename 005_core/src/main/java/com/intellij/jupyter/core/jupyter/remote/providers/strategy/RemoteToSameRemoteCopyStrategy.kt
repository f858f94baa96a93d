/*
 * Copies a remote file through the target directory's contents API, after the file-exists handler
 * approves the target name; the inherited directory copy calls it for each file entry.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.strategy

import com.intellij.jupyter.core.jupyter.remote.providers.exists.FileExistsHandler
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath

class RemoteToSameRemoteCopyStrategy(fileExistsHandler: FileExistsHandler) : RemoteToRemoteCopyStrategyBase(fileExistsHandler) {
  override suspend fun copyFile(remoteFilePath: JupyterRemotePath,
                        newRemoteFileName: String,
                        remoteTargetDir: JupyterRemotePath) {
    // Stop if the handler doesn't allow proceeding with the target file name
    if (!fileExistsHandler.canProceedWithRemoteFile(remoteTargetDir, newRemoteFileName)) {
      // A refusal copies nothing and raises no error, so a directory copy moves on to the next
      // entry.
      return
    }

    // With no contents API for the target directory the copy is skipped silently; the source path
    // is passed to the same API.
    val remoteContentsApi = remoteTargetDir.getFileContentsApi() ?: return
    remoteContentsApi.copy(remoteFilePath, remoteTargetDir.resolve(newRemoteFileName))
  }
}
