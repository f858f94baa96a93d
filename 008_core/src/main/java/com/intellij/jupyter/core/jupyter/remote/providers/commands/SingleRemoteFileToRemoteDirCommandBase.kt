/*
 * Shared base for copying one remote node into a remote directory under newName. doExecute
 * switches on the node kind and calls copyFile or copyDirectory on the strategy that each subclass
 * provides. Nodes whose contents are loading or not loaded are skipped, so run() ends without
 * copying or reporting anything.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.commands

import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteFileNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteLoadingNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNotLoadedNode
import com.intellij.jupyter.core.jupyter.remote.providers.strategy.RemoteToRemoteCopyStrategyBase
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project

sealed class SingleRemoteFileToRemoteDirCommandBase(
  project: Project,
  val newName: String,
  val remoteNode: JupyterRemoteNode,
  val targetDirectory: JupyterRemotePath,
) : PasteCommand(project) {

  /**
   * Chosen by the subclass, which decides how the copy crosses between remotes.
   */
  abstract val strategy: RemoteToRemoteCopyStrategyBase

  override suspend fun doExecute() {
    when (remoteNode) {
      is JupyterRemoteFileNode -> {
        strategy.copyFile(remoteNode.remotePath, newName, targetDirectory)
      }
      is JupyterRemoteDirectoryNode -> {
        strategy.copyDirectory(remoteNode.remotePath, newName, targetDirectory)
      }
      is JupyterRemoteLoadingNode, is JupyterRemoteNotLoadedNode -> {
        return
      }
    }
  }
}
