/*
 * PSI helpers for notebooks: they pick the notebook PSI file among a file's view-provider roots,
 * find the cell that covers an offset, and map a Jupyter PSI cell back to its backed notebook
 * file.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.jupyter.core.lang.NotebookLanguage
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.PsiFile
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiCell
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

val PsiFile.notebookPsiFileFromProviders: NotebookPsiFile?
  get() = viewProvider.allFiles.firstOrNull {
    (it.fileType as? LanguageFileType)?.language?.baseLanguage is NotebookLanguage
  }?.let { it as NotebookPsiFile }

fun NotebookPsiFile.findNotebookPsiCellAt(offset: Int): NotebookPsiCell? {
  // Clamped to 0 through textLength - 1, so offset 500 in a 120-character file looks at 119.
  val coercedOffset = offset.coerceAtMost(textLength - 1).coerceAtLeast(0)

  // Only the direct children of the file's first child are scanned, and the first cell whose range
  // holds the offset wins.
  var currentElement = firstChild.firstChild
  while (currentElement != null) {
    if (currentElement is NotebookPsiCell && currentElement.textRange.contains(coercedOffset)) {
      return currentElement
    }

    currentElement = currentElement.nextSibling
  }

  return null
}

fun JupyterPsiCell.getVirtualFile(): BackedNotebookVirtualFile? =
  containingFile.virtualFile
    ?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
