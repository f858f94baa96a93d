package com.intellij.jupyter.core.jupyter.psi.resolve

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceHelper
import com.intellij.psi.impl.source.resolve.reference.impl.providers.NullFileReferenceHelper

/**
 * When referencing to files from fake backed VirtualFile (like a cell in ipynb file), we need to redirect
 * such calls to the original file.
 */
class JupyterFileReferenceHelper : FileReferenceHelper() {
  /**
   * Files that are not backed have no contexts here; backed cells resolve relative paths against
   * their origin file.
   */
  override fun getContexts(project: Project, file: VirtualFile): Collection<PsiFileSystemItem> {
    val originFile = BackedNotebookVirtualFile.takeIfBacked(file)?.originFile ?: return emptyList()
    return NullFileReferenceHelper.INSTANCE.getContexts(project, originFile).orEmpty()
  }

  /**
   * Claims only backed files, so ordinary files keep their default reference helpers.
   */
  override fun isMine(project: Project, file: VirtualFile) = BackedNotebookVirtualFile.isBacked(file)
}
