/*
 * Copies one remote file to a different remote server by reading its model and writing the content
 * through the target's file contents API; directory recursion comes from the base class.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.FileModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.LeafContentsApiModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.NotebookModel
import com.intellij.jupyter.py.remote.vfs.getFileContentsApi
import com.intellij.notebooks.core.jupyter.JupyterRemotePath

internal class RemoteToOtherRemoteCopyStrategy(fileExistsHandler: FileExistsHandler) : RemoteToRemoteCopyStrategyBase(fileExistsHandler) {
  override fun copyFile(remoteFilePath: JupyterRemotePath, newRemoteFileName: String, remoteTargetDir: JupyterRemotePath) {
    // A false answer skips this file only.
    if (!fileExistsHandler.canProceedWithRemoteFile(remoteTargetDir, newRemoteFileName)) return


    val m = getFileNodeLookingOnExtension(remoteFilePath)
    // Only leaf models (files and notebooks) are written; anything else is ignored.
    if (m is LeafContentsApiModel) {
      val targetPath = remoteTargetDir.resolve(newRemoteFileName)
      // If no file contents API is found for the target, nothing is written. The writer is closed
      // by use.
      when (m) {
        is FileModel -> getFileContentsApi(targetPath)?.fileWriter(targetPath.jupyterPath)?.use {
          it.write(m.content!!)
        }
        is NotebookModel -> getFileContentsApi(targetPath)?.writeNotebook(targetPath.jupyterPath, m.content!!)
      }
    }
  }
}
