package com.intellij.jupyter.core.jupyter.remote.providers.strategy

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.remote.providers.createRemoteDirectory
import com.intellij.jupyter.core.jupyter.remote.providers.exists.FileExistsHandler
import com.intellij.jupyter.core.jupyter.remote.providers.getFileNodeLookingOnExtension
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.util.asSafely

sealed class RemoteToRemoteCopyStrategyBase(protected val fileExistsHandler: FileExistsHandler) {
  /**
   * Copies the file on the remote server.
   *
   * @param remoteFilePath is fully qualified path, where file located.
   * @param newRemoteFileName is new file name.
   * @param remoteTargetDir is path to the remote folder, which will preserve the file.
   */
  abstract suspend fun copyFile(remoteFilePath: JupyterRemotePath, newRemoteFileName: String, remoteTargetDir: JupyterRemotePath)

  /**
   * Recurses depth-first, copying a subdirectory's whole tree before moving to the next sibling.
   * The existence check applies per file, so directories are created without consulting the
   * handler.
   */
  suspend fun copyDirectory(remoteDirPath: JupyterRemotePath, newRemoteDirName: String, remoteTargetDir: JupyterRemotePath) {
    // get the node with children
    var dirContents = getFileNodeLookingOnExtension(remoteDirPath)
      .asSafely<JupyterFileInfo>()?.children

    // When the node is not a JupyterFileInfo or has no children list, nothing is created or copied
    // and the call returns silently.
    if (dirContents != null) {
      createRemoteDirectory(remoteTargetDir.resolve(newRemoteDirName))
    }

    dirContents?.forEach {
      if (it.isDirectory) {
        // A child keeps its own name; only the top directory takes newRemoteDirName.
        copyDirectory(remoteDirPath.resolve(it.name), it.name, remoteTargetDir.resolve(newRemoteDirName))
      }
      else {
        copyFile(remoteDirPath.resolve(it.name), it.name, remoteTargetDir.resolve(newRemoteDirName))
      }
    }

  }
}
