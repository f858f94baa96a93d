/*
 * Copies a single remote file or directory into a local project directory under a chosen name,
 * then refreshes the local virtual file system. The node type picks between a file copy and a
 * directory copy. Placeholder nodes still loading or not loaded end the command without copying or
 * refreshing.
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
import java.nio.file.Paths

internal class SingleRemoteItemToLocalDirCommand(
  project: Project,
  private val newName: String,
  private val remoteNode: JupyterRemoteNode,
  private val localPasteDirectory: PsiDirectory,
) : PasteCommand(project) {
  /**
   * The local target is taken from the directory's virtual file as a java.io.File; here it only
   * feeds the display path in the title.
   */
  private val targetDir = localPasteDirectory.virtualFile.toNioPath().toFile()
  val sourcePath = remoteNode.remotePath.fullPath
  /**
   * For a directory /home/u/proj and newName a.ipynb this gives /home/u/proj/a.ipynb.
   */
  val targetPath = Paths.get(targetDir.absolutePath, newName).toString()
  override val taskTitle: String = JupyterRemoteBundle.message("Jupyter.remote.copying", sourcePath, targetPath)
  private val strategy = RemoteToLocalCopyStrategy(this)

  override suspend fun doExecute() {
    // The directory file is read again at execution time and passed to the strategy, rather than
    // reusing the field computed at construction.
    val localPasteDirectoryFile = localPasteDirectory.virtualFile.toNioPath().toFile()
    when (remoteNode) {
      is JupyterRemoteFileNode -> {
        strategy.copyFile(remoteNode.remotePath, newName, localPasteDirectoryFile)
      }
      is JupyterRemoteDirectoryNode -> {
        strategy.copyDirectory(remoteNode.remotePath, newName, localPasteDirectoryFile)
      }
      is JupyterRemoteLoadingNode, is JupyterRemoteNotLoadedNode -> { return }
    }
    // The refresh is asynchronous and recursive with children reloaded, so a copied directory's
    // whole subtree becomes visible in the IDE.
    VfsUtil.markDirtyAndRefresh(true, true, true, localPasteDirectory.virtualFile)
  }
}
