/*
 * Copies one remote Jupyter file or directory into a local project directory under a new name,
 * then refreshes the local virtual file system so the result becomes visible. The source path,
 * target path and progress title are computed once at construction. doExecute picks the strategy
 * method according to the node's kind.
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
import java.io.File
import java.nio.file.Paths

class SingleRemoteItemToLocalDirCommand(
  project: Project,
  private val newName: String,
  private val remoteNode: JupyterRemoteNode,
  private val localPasteDirectory: PsiDirectory,
) : PasteCommand(project) {
  private val targetDir: File = localPasteDirectory.virtualFile.toNioPath().toFile()
  val sourcePath = remoteNode.remotePath.fullPath
  /**
   * For example, a targetDir of /home/u/proj and a newName of data.csv give /home/u/proj/data.csv;
   * within this class the value only feeds the progress title.
   */
  val targetPath = Paths.get(targetDir.absolutePath, newName).toString()

  override val taskTitle: String = JupyterRemoteBundle.message("Jupyter.remote.copying", sourcePath, targetPath)
  private val strategy = RemoteToLocalCopyStrategy(this)

  public override suspend fun doExecute() {
    val localPasteDirectoryFile = localPasteDirectory.virtualFile.toNioPath().toFile()
    when (remoteNode) {
      is JupyterRemoteFileNode -> strategy.copyFile(remoteNode.remotePath, newName, localPasteDirectoryFile)
      is JupyterRemoteDirectoryNode -> strategy.copyDirectory(remoteNode.remotePath, newName, localPasteDirectoryFile)
      is JupyterRemoteLoadingNode, is JupyterRemoteNotLoadedNode -> return
    }
    // Marks the paste directory dirty and refreshes it asynchronously and recursively, reloading
    // its children, so the copied items show up.
    VfsUtil.markDirtyAndRefresh(true, true, true, localPasteDirectory.virtualFile)
  }
}
