/*
 * Pastes remote project-view nodes into a local directory. It resolves the local target once as a
 * java.io.File and copies each directory or file node through a remote-to-local strategy built
 * with this command. It then refreshes the local directory in the virtual file system so that the
 * IDE sees the new files.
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
  private val localPasteDirectory: PsiDirectory,
) : PasteCommand(project) {

  override val taskTitle = JupyterRemoteBundle.message("Jupyter.remote.copying.multiple", localPasteDirectory.virtualFile.path)

  private val strategy = RemoteToLocalCopyStrategy(this)

  override suspend fun doExecute() {
    // The target is converted once before the loop because the strategy takes a java.io.File
    // target rather than a PSI or virtual file.
    val localPasteDirectoryFile = localPasteDirectory.virtualFile.toNioPath().toFile()

    for (remoteNode in itemsToCopy) {
      when (remoteNode) {
        is JupyterRemoteDirectoryNode -> {
          strategy.copyDirectory(remoteNode.remotePath, remoteNode.remotePath.nameOrAuthority, localPasteDirectoryFile)
        }
        is JupyterRemoteFileNode -> {
          // name!! throws on a file node without a name, which ends the paste before the refresh
          // below runs.
          strategy.copyFile(remoteNode.remotePath, remoteNode.remotePath.name!!, localPasteDirectoryFile)
        }
        // a placeholder node ends the whole paste, skipping the refresh
        is JupyterRemoteLoadingNode -> { return }
        is JupyterRemoteNotLoadedNode -> { return }
      }
    }
    // async, recursive, reloadChildren
    VfsUtil.markDirtyAndRefresh(true, true, true, localPasteDirectory.virtualFile)
  }
}
