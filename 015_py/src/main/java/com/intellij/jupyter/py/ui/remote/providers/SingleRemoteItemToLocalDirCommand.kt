/*
 * Copies one remote node into a local directory chosen as the paste target. The constructor works
 * out the local destination for the progress title and builds a RemoteToLocalCopyStrategy.
 * doExecute sends files and directories to the matching strategy method and handles an IOException
 * by looking up connection settings for the path's authority. At the end it refreshes the local
 * directory in the virtual file system so the copied items become visible.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.core.jupyter.connections.getAnyConnectionSettingsForAuthority
import com.intellij.jupyter.core.jupyter.suggestRemovingConnection
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.ui.remote.JupyterRemoteCompositeNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteFileNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteLoadingNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDirectory

import java.io.File
import java.io.IOException
import java.nio.file.Paths

internal class SingleRemoteItemToLocalDirCommand(
  project: Project,
  private val newName: String,
  private val remoteNode: JupyterRemoteNode,
  private val localPasteDirectory: PsiDirectory,
) : PasteCommand(project, null) {

  private val targetDir: File = localPasteDirectory.virtualFile.toNioPath().toFile()

  val sourcePath = remoteNode.remotePath.fullPath
  /**
   * For example, a target directory /home/u/work and the name data.csv give /home/u/work/data.csv.
   */
  val targetPath = Paths.get(targetDir.absolutePath, newName).toString()

  override val taskTitle: String = JupyterRemoteBundle.message("Jupyter.remote.copying", sourcePath, targetPath)
  private val strategy: RemoteToLocalCopyStrategy = RemoteToLocalCopyStrategy(this)

  override fun doExecute() {
    // Recomputed from the same virtual file as targetDir rather than reusing that field.
    val localPasteDirectoryFile = localPasteDirectory.virtualFile.toNioPath().toFile()
    val logger = JupyterRemoteCopyPasteLog.LOG

    val remotePath = remoteNode.remotePath
    // Always false here, so suggestRemovingConnection below always receives false.
    val suggestRemoving = false

    try {
      when (remoteNode) {
        is JupyterRemoteFileNode -> strategy.copyFile(
          remoteFile = remoteNode.remotePath,
          targetName = newName,
          targetDirectory = localPasteDirectoryFile,
        )
        is JupyterRemoteCompositeNode -> strategy.copyDirectory(
          remoteDir = remoteNode.remotePath,
          targetName = newName,
          targetDirectory = localPasteDirectoryFile,
        )
        is JupyterRemoteLoadingNode -> {
          // Returning here also skips the refresh at the end, since nothing was written.
          return
        }
      }
    }
    catch (e: IOException) {
      // Connection errors are reported against the configured server; anything else is rethrown
      val settings = remotePath.authority.getAnyConnectionSettingsForAuthority()
                     ?: throw e

      // After this call and the warning, the exception is swallowed and execution continues to the
      // refresh.
      settings.suggestRemovingConnection(suggestRemoving)
      logger.warn("Unexpected exception for ${remotePath.authority.getAnyConnectionSettingsForAuthority()}", e)
    }

    // Runs after a successful copy or a handled IOException; the arguments ask for an
    // asynchronous, recursive refresh that reloads the children of the paste directory.
    VfsUtil.markDirtyAndRefresh(true, true, true, localPasteDirectory.virtualFile)
  }
}
