/*
 * Copies one file between remote locations by reading its full bytes from the source path's
 * contents API and writing them through the target path's fileWriter. Directory handling and the
 * fileExistsHandler field come from RemoteToRemoteCopyStrategyBase. A null at any lookup ends the
 * copy without writing or raising an error.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.strategy

import com.intellij.jupyter.core.jupyter.remote.providers.exists.FileExistsHandler
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath

class RemoteToOtherRemoteCopyStrategy(
  fileExistsHandler: FileExistsHandler,
) : RemoteToRemoteCopyStrategyBase(fileExistsHandler) {

  override suspend fun copyFile(
    remoteFilePath: JupyterRemotePath,
    newRemoteFileName: String,
    remoteTargetDir: JupyterRemotePath,
  ) {
    // The handler decides whether an existing target name blocks the copy.
    if (!fileExistsHandler.canProceedWithRemoteFile(remoteTargetDir, newRemoteFileName)) return

    val fileContents = remoteFilePath.fileContentsApi?.getFileNode(remoteFilePath, withFileContent = true)?.bytes ?: return

    val targetPath = remoteTargetDir.resolve(newRemoteFileName)
    val targetApi = targetPath.fileContentsApi ?: return
    val targetOutputStream = targetApi.fileWriter(targetPath) ?: return

    // use closes the stream even if write throws.
    targetOutputStream.use { it.write(fileContents) }
  }
}
