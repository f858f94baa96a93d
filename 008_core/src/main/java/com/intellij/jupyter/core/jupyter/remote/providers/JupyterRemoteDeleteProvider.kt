/*
 * Handles the Delete action for remote Jupyter nodes in the project view. canDeleteElement decides
 * whether the current selection qualifies. deleteElement then asks for confirmation and sends each
 * chosen path either to deleteAuthority, which drops the server's connection settings and makes
 * the remote file system forget that server, or to deleteRemoteFile, which resolves the path and
 * deletes it on the server. The file-system work runs in coroutines launched on
 * JupyterFsCoroutineScope, so deleteElement returns before the server has answered.
 */
package com.intellij.jupyter.core.jupyter.remote.providers

import com.intellij.CommonBundle
import com.intellij.ide.DeleteProvider
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.JupyterFsCoroutineScope
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.launch

/**
 * Deletes the selected remote nodes: files and folders on the server, or, for a server node, its
 * connection settings.
 */
class JupyterRemoteDeleteProvider(
  val project: Project,
  val selected: Collection<AbstractTreeNode<*>>,
) : DeleteProvider {
  /**
   * canDeleteElement is evaluated on the EDT; it only inspects the selection this provider holds.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun deleteElement(dataContext: DataContext) {
    // Several nodes get a single confirmation that names only their count. canDeleteElement has
    // already rejected server nodes in this case, so every path here goes to deleteRemoteFile.
    if (selected.size > 1) {
      val answer = Messages.showYesNoDialog(project,
                                            JupyterRemoteBundle.message("Jupyter.remote.remove.multiple.files", selected.size),
                                            CommonBundle.message("button.delete"),
                                            Messages.getWarningIcon())
      if (answer == Messages.YES) {
        getOptimizedDeleteRequest().forEach { deleteRemoteFile(it) }
      }
      return
    }
    // canDeleteElement admits only remote nodes, so the single selected node is one.
    val remotePath = (selected.first() as JupyterRemoteNode).remotePath
    // A server node is confirmed by its authority, and any other node by its file name.
    val message = if (remotePath.isAuthority) JupyterRemoteBundle.message("Jupyter.remote.remove.connection.confirmation", remotePath.authority)
    else JupyterRemoteBundle.message("Jupyter.remote.remove.file.confirmation", remotePath.name)
    val answer = Messages.showYesNoDialog(project, message, CommonBundle.message("button.delete"), Messages.getWarningIcon())
    if (answer != Messages.YES) return
    if (remotePath.isAuthority) deleteAuthority(remotePath) else deleteRemoteFile(remotePath)
  }

  /** Paths inside another selected folder are dropped, as deleting the folder covers them. */
  private fun getOptimizedDeleteRequest(): Collection<JupyterRemotePath> {
    // The cast holds because canDeleteElement admits only selections made entirely of
    // JupyterRemoteNode.
    val paths = selected.map { (it as JupyterRemoteNode).remotePath }
    // Only directory nodes can cover other selected paths.
    val folders = selected.mapNotNull { (it as? JupyterRemoteDirectoryNode)?.remotePath }
    // Example: selecting folder /a, file /a/x and file /b leaves /a and /b. The folder != path
    // check keeps a folder from filtering itself out.
    return paths.filter { path -> folders.none { folder -> folder != path && folder.isParentForOrEqual(path) } }
  }

  override fun canDeleteElement(dataContext: DataContext): Boolean {
    // A server node is deleted only on its own, as the multi-selection branch deletes files only.
    if (selected.size > 1 && selected.any { it is JupyterRemoteNode && it.remotePath.isAuthority }) return false
    // An empty selection, or one with any node that is not remote, disables deletion.
    return selected.isNotEmpty() && selected.all { it is JupyterRemoteNode }
  }

  private fun deleteAuthority(remotePath: JupyterRemotePath) {
    val settingsManager = JupyterConnectionSettingsManager.getInstance()
    // When no saved settings match the authority, nothing is removed and the file system keeps its
    // entries for it.
    val config = settingsManager.getConnectionSettingsForAuthority(remotePath.authority) ?: return
    settingsManager.removeConfig(project, config)
    // The settings are removed at once; forgetting the authority's files happens later, in the
    // file-system scope.
    service<JupyterFsCoroutineScope>().launch {
      JupyterRemoteFileSystem.getInstance().forgetAuthority(remotePath.authority)
    }
  }

  private fun deleteRemoteFile(remotePath: JupyterRemotePath) {
    service<JupyterFsCoroutineScope>().launch {
      val fs = JupyterRemoteFileSystem.getInstance()
      // The cached entry is used when present; otherwise the file info is loaded from the server.
      // A path that yields neither is dropped without notice.
      val file = fs.findCachedFileByPath(remotePath) ?: fs.getOrLoadFileInfo(remotePath) ?: return@launch
      fs.deleteAsync(file)
    }
  }
}
