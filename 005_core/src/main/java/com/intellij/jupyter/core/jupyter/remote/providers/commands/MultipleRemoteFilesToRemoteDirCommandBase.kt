/*
 * Runs the shared paste loop for copying remote project-view nodes into a remote directory.
 * Subclasses supply the copy strategy, and this class walks the nodes in collection order and
 * routes each one by its node type.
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

sealed class MultipleRemoteFilesToRemoteDirCommandBase(
  project: Project,
  val itemsToPaste: Collection<JupyterRemoteNode>,
  val remoteTargetDirectory: JupyterRemotePath,
  ) : PasteCommand(project) {

  /**
   * Each subclass of this sealed class provides its own strategy, so subclasses decide how the
   * copy is done while sharing the loop below.
   */
  abstract val strategy: RemoteToRemoteCopyStrategyBase

  override suspend fun doExecute() {

    for (remoteNode in itemsToPaste) {
      when (remoteNode) {
        is JupyterRemoteDirectoryNode -> {
          strategy.copyDirectory(remoteNode.remotePath, remoteNode.remotePath.nameOrAuthority , remoteTargetDirectory)
        }
        is JupyterRemoteFileNode -> {
          // File nodes are expected to have a non-null name; a null name throws here and stops the
          // remaining items, while earlier copies stay in place.
          strategy.copyFile(remoteNode.remotePath, remoteNode.remotePath.name!!, remoteTargetDirectory)
        }
        // a placeholder node ends the whole paste
        is JupyterRemoteLoadingNode -> { return }
        is JupyterRemoteNotLoadedNode -> { return }
      }

    }
  }
}
