/*
 * Renames remote Jupyter files and directories that are chosen in the project view, not in an
 * editor. Availability and invocation both read the NAVIGATABLE entry of the data context and
 * accept only remote nodes whose path is not an authority. Invocation opens a rename dialog. That
 * dialog's callback builds the new path as a sibling of the old one and passes both paths to the
 * file contents API. Any failure is shown as a notification.
 */
package com.intellij.jupyter.core.jupyter.remote.refactoring

import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.ui.JupyterRemoteFileRenameDialog
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.refactoring.rename.RenameHandler

class JupyterRemoteFileRenameHandler : RenameHandler {
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?, dataContext: DataContext?) {
    // Editor-based invocation does nothing; renaming is handled for project view nodes only
  }

  override fun invoke(project: Project, elements: Array<out PsiElement>, dataContext: DataContext?) {
    // With no suitable node, invocation ends before any dialog is created.
    val node = getRemoteFileNode(dataContext) ?: return
    val oldRemotePath = node.remotePath

    val dialog = JupyterRemoteFileRenameDialog(project, node) { newName ->
      val parent = oldRemotePath.parent ?: return@JupyterRemoteFileRenameDialog
      // The new name replaces only the last segment, so the item stays in the same directory.
      val newRemotePath = parent.resolve(newName) ?: return@JupyterRemoteFileRenameDialog

      try {
        val api = oldRemotePath.fileContentsApi
        // If the path has no contents API, the safe call skips the rename without any message.
        api?.rename(oldRemotePath, newRemotePath)
      }
      catch (t: Throwable) {
        // Failures are caught here and reported as a notification, so they never leave the
        // callback.
        JupyterNotification.notifyRfsError(project, t.toPresentableText(), false, t)
      }
    }

    dialog.showAndGet()
  }

  override fun isAvailableOnDataContext(dataContext: DataContext): Boolean {
    return getRemoteFileNode(dataContext) != null
  }

  private fun getRemoteFileNode(dataContext: DataContext?): JupyterRemoteNode? {
    val navigatable = dataContext?.getData(CommonDataKeys.NAVIGATABLE)
    val fileNode = navigatable as? JupyterRemoteNode
    // A missing node counts as non-authority, but the function still returns null because fileNode
    // is null.
    val authority = fileNode?.remotePath?.isAuthority ?: false
    return if (authority) null else fileNode
  }
}
