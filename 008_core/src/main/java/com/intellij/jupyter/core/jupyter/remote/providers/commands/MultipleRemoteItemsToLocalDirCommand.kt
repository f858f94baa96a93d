/*
 * Copies a set of remote project-view nodes into one local directory, then refreshes that
 * directory in the IDE. Each file or directory node goes to a RemoteToLocalCopyStrategy that holds
 * this command as its file-exists handler, so one overwrite answer applies across all the items.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.commands

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteFileNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteLoadingNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNotLoadedNode
import com.intellij.jupyter.core.jupyter.remote.providers.strategy.RemoteToLocalCopyStrategy
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDirectory

class MultipleRemoteItemsToLocalDirCommand(
  project: Project,
  private val itemsToCopy: Collection<JupyterRemoteNode>,
  private val localPasteDirectory: PsiDirectory
) : PasteCommand(project) {

  override val taskTitle: String = JupyterRemoteBundle.message("Jupyter.remote.copying.multiple", localPasteDirectory.virtualFile.path)

  private val strategy = RemoteToLocalCopyStrategy(this)

  override suspend fun doExecute() {
    val localPasteDirectoryFile = localPasteDirectory.virtualFile.toNioPath().toFile()

    for (remoteNode in itemsToCopy) {
      when (remoteNode) {
        is JupyterRemoteFileNode -> {
          // The !! throws if the remote path has no name; run() catches this and shows it in an
          // exception dialog.
          strategy.copyFile(remoteNode.remotePath, remoteNode.remotePath.name!!, localPasteDirectoryFile)
        }
        is JupyterRemoteDirectoryNode -> {
          strategy.copyDirectory(remoteNode.remotePath, remoteNode.remotePath.nameOrAuthority, localPasteDirectoryFile)
        }
        is JupyterRemoteLoadingNode, is JupyterRemoteNotLoadedNode -> {
          // Ends doExecute at once, so later items are not copied and the refresh below does not
          // run.
          return
        }
      }
    }

    // Asynchronous, recursive refresh that reloads children, so files the strategy wrote into the
    // java.io target show up in the virtual file system.
    VfsUtil.markDirtyAndRefresh(true, true, true, localPasteDirectory.virtualFile)
  }
}
