/*
 * Extension helpers that link notebook PSI to its cells and backing files. They pick the
 * notebook-language PSI out of a view provider and find the cell covering an offset. They also
 * resolve a Jupyter cell or file to its BackedNotebookVirtualFile through
 * JupyterHelper.getVirtualFileByPsi.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.jupyter.core.lang.NotebookLanguage
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.PsiFile
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiCell
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

val PsiFile.notebookPsiFileFromProviders: NotebookPsiFile?
  get() = viewProvider.allFiles
    .firstOrNull { file -> (file.fileType as? LanguageFileType)?.language?.baseLanguage is NotebookLanguage }
    ?.let { it as NotebookPsiFile }

fun NotebookPsiFile.findNotebookPsiCellAt(offset: Int): NotebookPsiCell? {
  // Clamps the offset into 0..textLength-1; in a 100-character file, 120 becomes 99 and -5 becomes
  // 0.
  val offsetCorrect = offset
    .coerceAtMost(textLength - 1)
    .coerceAtLeast(0)
  // Only the children of the file's first child are scanned, so cells are expected at that second
  // level.
  return generateSequence(firstChild.firstChild) { it.nextSibling }
    .firstOrNull { it is NotebookPsiCell && it.textRange.contains(offsetCorrect) } as? NotebookPsiCell
}

fun JupyterPsiCell.getVirtualFile(): BackedNotebookVirtualFile? {
  // The containing file is cast to JupyterFile, which any cell passed here must satisfy.
  return (containingFile as JupyterFile).notebookVirtualFile
}

val JupyterFile.notebookVirtualFile: BackedNotebookVirtualFile?
  get() = JupyterHelper.getVirtualFileByPsi(this)
