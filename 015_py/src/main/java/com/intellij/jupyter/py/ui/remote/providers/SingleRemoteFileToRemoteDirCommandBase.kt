/*
 * Shares the execution step of the remote-to-remote paste commands. doExecute checks the kind of
 * source node and passes it to the strategy each subclass supplies, as either a file copy or a
 * directory copy into the target directory under the new name. Because the class is sealed, every
 * subclass must live in this package and module.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.py.ui.remote.JupyterRemoteCompositeNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteFileNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteLoadingNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.Project

internal sealed class SingleRemoteFileToRemoteDirCommandBase(project: Project,
                                                              protected val newName: String,
                                                              protected val remoteNode: JupyterRemoteNode,
                                                              protected val targetDirectory: JupyterRemotePath)
  : PasteCommand(project, null) {

  /**
   * Supplied by each subclass; its copyFile and copyDirectory methods do the actual transfer.
   */
  protected abstract val strategy: RemoteToRemoteCopyStrategyBase

  override fun doExecute() {
    // A CopyingCancelException from the strategy is caught and dropped, so a cancelled copy ends
    // the command without an error reaching the caller.
    try {
      // Only file and composite nodes are copied; a loading node makes the command return with
      // nothing done.
      when (remoteNode) {
        is JupyterRemoteFileNode -> strategy.copyFile(
          remoteFilePath = remoteNode.remotePath,
          newRemoteFileName = newName,
          remoteTargetDir = targetDirectory,
        )
        is JupyterRemoteCompositeNode -> strategy.copyDirectory(
          remoteDirPath = remoteNode.remotePath,
          newRemoteDirName = newName,
          remoteTargetDir = targetDirectory,
        )
        is JupyterRemoteLoadingNode -> return
      }
    }
    catch (ignored: FileExistsHandler.CopyingCancelException) {
    }
  }
}
