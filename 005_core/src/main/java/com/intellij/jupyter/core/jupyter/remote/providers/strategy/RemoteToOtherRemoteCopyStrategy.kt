/*
 * Overrides copyFile of RemoteToRemoteCopyStrategyBase to move one file's bytes from a source
 * remote path to a target remote path. The handler decides first whether the target may be
 * written, and any null lookup ends the copy without writing.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.strategy

import com.intellij.jupyter.core.jupyter.remote.providers.exists.FileExistsHandler
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath

class RemoteToOtherRemoteCopyStrategy(fileExistsHandler: FileExistsHandler) : RemoteToRemoteCopyStrategyBase(fileExistsHandler) {
  override suspend fun copyFile(remoteFilePath: JupyterRemotePath, newRemoteFileName: String, remoteTargetDir: JupyterRemotePath) {
    if (!fileExistsHandler.canProceedWithRemoteFile(remoteTargetDir, newRemoteFileName)) {
      return
    }

    val fileContentsApi = getFileContentsApi(remoteFilePath) ?: return
    val remoteFile = fileContentsApi.getFileNode(remoteFilePath, true) ?: return
    val contentBytes = remoteFile.bytes ?: return

    val newRemotePath = remoteTargetDir.resolve(newRemoteFileName)
    // The target path may be served by a different contents API than the source, so it is looked
    // up separately.
    val newNodeFileContentsApi = getFileContentsApi(newRemotePath) ?: return
    newNodeFileContentsApi.fileWriter(newRemotePath)?.use {
      it.write(contentBytes)
    }
  }
}
