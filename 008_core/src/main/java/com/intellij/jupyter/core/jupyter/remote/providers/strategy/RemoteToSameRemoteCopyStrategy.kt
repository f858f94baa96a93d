/*
 * Copies a file on the same remote server through its contents API, once the exists handler
 * accepts the target name.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.strategy

import com.intellij.jupyter.core.jupyter.remote.providers.exists.FileExistsHandler
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath

class RemoteToSameRemoteCopyStrategy(fileExistsHandler: FileExistsHandler) : RemoteToRemoteCopyStrategyBase(fileExistsHandler) {
  override suspend fun copyFile(remoteFilePath: JupyterRemotePath, newRemoteFileName: String, remoteTargetDir: JupyterRemotePath) {
    if (fileExistsHandler.canProceedWithRemoteFile(remoteTargetDir, newRemoteFileName)) {
      // When the target directory has no contents API, the copy is skipped without any error.
      remoteTargetDir.fileContentsApi?.copy(remoteFilePath, remoteTargetDir.resolve(newRemoteFileName))
    }
  }
}
