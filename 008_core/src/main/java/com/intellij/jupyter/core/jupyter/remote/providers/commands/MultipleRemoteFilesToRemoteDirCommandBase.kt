/*
 * Shared base for pasting remote project-view nodes into a remote directory. Subclasses choose the
 * copy strategy, and this class walks the nodes and sends each one to that strategy.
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
   * Each concrete subclass sets this to the strategy for its kind of remote-to-remote copy.
   */
  abstract val strategy: RemoteToRemoteCopyStrategyBase

  override suspend fun doExecute() {
    // A loading or not-loaded node ends doExecute at once, because return inside the inline
    // forEach leaves the whole method. Items before it are already copied and items after it are
    // skipped.
    itemsToPaste.forEach {
      when (it) {
        is JupyterRemoteFileNode -> strategy.copyFile(it.remotePath, it.remotePath.name!!, remoteTargetDirectory)
        is JupyterRemoteDirectoryNode -> strategy.copyDirectory(it.remotePath, it.remotePath.nameOrAuthority, remoteTargetDirectory)
        is JupyterRemoteLoadingNode -> return
        is JupyterRemoteNotLoadedNode -> return
      }
    }
  }
}
