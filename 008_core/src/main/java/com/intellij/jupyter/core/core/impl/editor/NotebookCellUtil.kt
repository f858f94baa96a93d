/*
 * Returns the cells of a notebook PSI file, reached either from a virtual file through PsiManager
 * or from a PsiFile directly. Both paths return null for files that are not notebooks.
 */
package com.intellij.jupyter.core.core.impl.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiCell
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile

fun Project.getCells(virtualFile: VirtualFile?): List<NotebookPsiCell>? {
  virtualFile ?: return null
  val notebookPsiFile = PsiManager.getInstance(this).findFile(virtualFile) as? NotebookPsiFile ?: return null
  return notebookPsiFile.getCells()
}

fun PsiFile.getCells(): List<NotebookPsiCell>? {
  if (this !is NotebookPsiFile) return null
  // The list is cached on the file with the file as its dependency, so it is rebuilt after
  // changes. Cells are the direct children of the file's first child.
  return CachedValuesManager.getCachedValue(this) {
    CachedValueProvider.Result
      .create(
        firstChild.children.filterIsInstance<NotebookPsiCell>(),
        this,
      )
  }
}
