/*
 * Handles deletion for the selected nodes of the Jupyter remote tree view. canDeleteElement
 * decides whether the action is allowed, and deleteElement asks the user to confirm. Each
 * confirmed path then goes either to removal of a whole connection (authority) or to deletion of a
 * file on the client and the server. The actual work runs in coroutines launched in the
 * application-level notebook scope, so the dialog returns before the deletion finishes.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.CommonBundle
import com.intellij.configurationStore.saveSettings
import com.intellij.execution.ExecutionBundle
import com.intellij.ide.DeleteProvider
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.ui.remote.JupyterRemoteCompositeNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JupyterRemoteDeleteProvider(
    val project: Project,
    val selected: Collection<AbstractTreeNode<*>>,
) : DeleteProvider {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun deleteElement(dataContext: DataContext) {
    val project = dataContext.getData(PlatformDataKeys.PROJECT)
    // canDeleteElement refuses a multiple selection that contains an authority node, so this
    // branch only passes files and folders to doDeleteRemoteFile.
    if (selected.size > 1) {
      val answer = Messages.showYesNoDialog(project,
                                            JupyterRemoteBundle.message("Jupyter.remote.remove.multiple.files", selected.size),
                                            CommonBundle.message("button.delete"),
                                            Messages.getWarningIcon())
      // Yes returns 0; No or closing the dialog deletes nothing.
      if (answer == 0) {
        for (remotePath in getOptimizedDeleteRequest()) {
          doDeleteRemoteFile(remotePath)
        }
      }
    }
    else {
      val remotePath = (selected.first() as JupyterRemoteNode).remotePath
      val fileName = remotePath.name
      // A path with no name is the connection root, so the dialog names its authority instead of a
      // file.
      val isDeletingAuthority = fileName == null
      val message = if (isDeletingAuthority) JupyterRemoteBundle.message("Jupyter.remote.remove.connection.confirmation", remotePath.authority)
      else ExecutionBundle.message("service.view.delete.confirmation", fileName)
      val answer = Messages.showYesNoDialog(project, message, CommonBundle.message("button.delete"), Messages.getWarningIcon())
      if (answer == 0) {
        if (isDeletingAuthority) doDeleteAuthority(remotePath)
        else doDeleteRemoteFile(remotePath)
      }
    }
  }

  private fun getOptimizedDeleteRequest(): Collection<JupyterRemotePath> {
    val pathsToRemove = selected.map { (it as JupyterRemoteNode).remotePath }
    LOG.debug("Requested deletion of $pathsToRemove remote files")
    // Paths lying inside another selected folder are dropped, as deleting the folder covers them.
    val folders = selected.mapNotNull { (it as? JupyterRemoteCompositeNode)?.remotePath }
    // Example: with folder /a and files /a/b and /c selected, /a/b is dropped and the result is /a
    // and /c; the folder != path test keeps /a itself.
    val optimizedRequest = pathsToRemove.filter { path ->
      folders.none { folder -> folder != path && folder.contains(path) }
    }
    LOG.debug("Delete request optimized to deletion of $optimizedRequest")
    return optimizedRequest
  }

  /**
   * Prefix test on fullPath that only matches the path itself or paths below it.
   */
  private fun JupyterRemotePath.contains(remotePath: JupyterRemotePath): Boolean =
    remotePath.fullPath == this.fullPath || remotePath.fullPath.startsWith(this.fullPath.trimEnd('/') + "/")

  override fun canDeleteElement(dataContext: DataContext): Boolean {
    if (selected.size > 1) {
      // An authority node may only be deleted when it is the only selected node.
      if (selected.any { (it as? JupyterRemoteCompositeNode)?.isAuthorityNode == true }) return false
    }
    // Every node must be a JupyterRemoteNode, because deleteElement and getOptimizedDeleteRequest
    // cast to it without checking.
    return selected.all { it is JupyterRemoteNode }
  }

  private fun doDeleteAuthority(remotePath: JupyterRemotePath) {
    // check throws IllegalStateException for a path that is not an authority, and the message
    // lambda logs an error first.
    check(remotePath.isAuthority) {
      LOG.error("$remotePath doesn't look like an authority.")
    }
    val authority = remotePath.authority
    val connectionSettings = JupyterConnectionParametersSettings.getInstance(project).getConnectionSettingsForAuthority(authority)
    // If no settings exist for this authority, nothing is removed, and the local copy is left in
    // place as well.
    if (connectionSettings != null) {
      LOG.debug { "Deleting remote Jupyter settings for authority \"$authority\"" }
      JupyterConnectionParametersSettings.getInstance(project).removeRemoteServer(connectionSettings)
      NotebookDisposable.getForApp().launch {
        // Settings are force-saved after the server entry is removed, and only then is the local
        // root deleted, on the IO dispatcher.
        saveSettings(ApplicationManager.getApplication(), forceSavingAllSettings = true)
        withContext(Dispatchers.IO) {
          val localAuthorityRoot = JupyterRemoteFileSystem.getInstance().remotePathToLocalFilePath(remotePath)
          FileUtil.delete(localAuthorityRoot)
        }
      }
    }
  }

  private fun doDeleteRemoteFile(remotePath: JupyterRemotePath) {
    val fs = JupyterRemoteFileSystem.getInstance()
    // The launched coroutine's own scope is passed to the file system, which deletes the file on
    // both client and server.
    NotebookDisposable.getForApp().launch(Dispatchers.IO) {
      fs.deleteFileOnClientAndServer(this, remotePath)
    }
  }
}

/**
 * This is a file-level logger keyed by the DeleteProvider interface, not by this class.
 */
private val LOG = Logger.getInstance(DeleteProvider::class.java)
