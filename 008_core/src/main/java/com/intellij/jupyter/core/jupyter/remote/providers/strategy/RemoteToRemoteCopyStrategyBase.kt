/*
 * Recursively copies a remote directory tree: copyDirectory creates the renamed target folder,
 * then recurses into subdirectories and hands each file to the subclass's copyFile.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.strategy

import com.intellij.jupyter.core.jupyter.remote.providers.createRemoteDirectory
import com.intellij.jupyter.core.jupyter.remote.providers.exists.FileExistsHandler
import com.intellij.jupyter.core.jupyter.remote.providers.getFileNodeLookingOnExtension
import com.intellij.notebooks.core.remote.JupyterRemotePath

sealed class RemoteToRemoteCopyStrategyBase(protected val fileExistsHandler: FileExistsHandler) {
  abstract suspend fun copyFile(remoteFilePath: JupyterRemotePath, newRemoteFileName: String, remoteTargetDir: JupyterRemotePath)

  suspend fun copyDirectory(remoteDirPath: JupyterRemotePath, newRemoteDirName: String, remoteTargetDir: JupyterRemotePath) {
    val dirContents = remoteDirPath.getFileNodeLookingOnExtension()?.children
    // A missing source node or null children list ends the copy before any target folder is
    // created.
    val handledDirList = dirContents ?: return

    createRemoteDirectory(remoteTargetDir.resolve(newRemoteDirName))

    handledDirList.forEach {
      if (it.isDirectory) {
        // Nested entries keep their own names; only the top folder takes the new name.
        copyDirectory(remoteDirPath.resolve(it.name), it.name, remoteTargetDir.resolve(newRemoteDirName))
      } else {
        copyFile(remoteDirPath.resolve(it.name), it.name, remoteTargetDir.resolve(newRemoteDirName))
      }
    }
  }
}
