/*
 * Copies a file within the same remote server: the server copies it into the target directory, and
 * the copy is then renamed to the requested name.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.py.remote.vfs.getFileContentsApi
import com.intellij.notebooks.core.jupyter.JupyterRemotePath

internal class RemoteToSameRemoteCopyStrategy(fileExistsHandler: FileExistsHandler) : RemoteToRemoteCopyStrategyBase(fileExistsHandler) {
  override fun copyFile(remoteFilePath: JupyterRemotePath, newRemoteFileName: String, remoteTargetDir: JupyterRemotePath) {
    // The target directory and name are checked first; a false answer skips the copy.
    if (!fileExistsHandler.canProceedWithRemoteFile(remoteTargetDir, newRemoteFileName)) return

    getFileContentsApi(remoteTargetDir)?.let { api ->
      val remoteNewFileCopyPath = api.copy(remoteFilePath.jupyterPath, remoteTargetDir.jupyterPath)

      api.rename(remoteTargetDir.resolve(remoteNewFileCopyPath.name).jupyterPath, remoteTargetDir.resolve(newRemoteFileName).jupyterPath)
    }

  }
}
