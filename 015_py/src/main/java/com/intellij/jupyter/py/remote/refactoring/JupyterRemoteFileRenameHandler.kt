/*
 * Renames files on a Jupyter server from the remote file tree. The handler is offered only when
 * the context's navigatable is a remote node. Invoking it opens a rename dialog whose callback
 * renames the matching virtual file, or uses the server's contents API when the VFS has no such
 * file.
 */
package com.intellij.jupyter.py.remote.refactoring

import com.intellij.jupyter.py.remote.vfs.getFileContentsApi
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.jupyter.py.ui.remote.refactoring.ui.JupyterRemoteFileRenameDialog
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.refactoring.rename.RenameHandler

internal class JupyterRemoteFileRenameHandler : RenameHandler {
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?, dataContext: DataContext?) {
  }

  override fun invoke(project: Project, elements: Array<out PsiElement>, dataContext: DataContext?) {
    // The `!!` relies on `isAvailableOnDataContext` having found a node; a context without one
    // throws here.
    val node = getRemoteFileNode(dataContext)!!
    val remotePath = node.remotePath
    // Looked up before the dialog opens and may be null, which selects the branch in `renameFile`.
    val virtualFile = JupyterRemoteFileSystem.getInstance().findFileByPath(remotePath)

    val callback: (String) -> Unit = { newName -> renameFile(virtualFile, remotePath, newName) }
    JupyterRemoteFileRenameDialog(project, getRemoteFileNode(dataContext)!!, callback).showAndGet()
  }

  override fun isAvailableOnDataContext(dataContext: DataContext): Boolean = getRemoteFileNode(dataContext) != null

  private fun renameFile(virtualFile: JupyterRemoteVirtualFile?, remotePath: JupyterRemotePath, newName: String) {
    if (virtualFile != null) {
      // VFS renames need a write action; the handler is passed as the requestor.
      runWriteAction { virtualFile.rename(this@JupyterRemoteFileRenameHandler, newName) }
    }
    else {
      // No file in the VFS yet: rename directly through the server's contents API
      val newPath = remotePath.parent!!.resolve(newName).jupyterPath
      // When no contents API is found, nothing is renamed and no error is reported.
      remotePath.getFileContentsApi()?.rename(remotePath.jupyterPath, newPath)
    }
  }

  companion object {
    /**
     * Null when the context is null or its navigatable is not a remote node.
     */
    private fun getRemoteFileNode(dataContext: DataContext?): JupyterRemoteNode? =
      dataContext?.getData(CommonDataKeys.NAVIGATABLE) as? JupyterRemoteNode
  }
}
