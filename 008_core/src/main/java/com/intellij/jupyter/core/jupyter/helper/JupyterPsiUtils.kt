/*
 * Looks up Jupyter PSI cells for an editor or a PSI file. getPsiCell resolves the editor's
 * document to its PSI file, then indexes into the list from getPsiCells, which caches the cell
 * children of the file's first child until the PSI file changes.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

object JupyterPsiUtils {
  fun getPsiCell(editor: Editor, jupyterCellIndex: Int): JupyterPsiCell? {
    val project = editor.project ?: return null
    val psiDocumentManager = PsiDocumentManager.getInstance(project)
    val psiFile = psiDocumentManager.getPsiFile(editor.document) ?: return null
    val cells = getPsiCells(psiFile) ?: return null
    if (jupyterCellIndex in cells.indices) {
      return cells[jupyterCellIndex]
    } else {
      // An out-of-range index is tolerated only when there are no cells or the document is not yet
      // committed, since the PSI may lag behind the editor; otherwise check throws
      // IllegalStateException.
      check(cells.isEmpty() || !psiDocumentManager.isCommitted(editor.document)) {
        "index is invalid: $jupyterCellIndex, size: ${cells.size}"
      }
    }
    return null
  }

  fun getPsiCells(psiFile: PsiFile): List<JupyterPsiCell>? {
    // A file that is not a JupyterFile yields null rather than an empty list.
    return (psiFile as? JupyterFile)?.let { file ->
      CachedValuesManager.getCachedValue(psiFile) {
        val cells = file.firstChild.children.filterIsInstance<JupyterPsiCell>()
        CachedValueProvider.Result.create(cells, psiFile)
      }
    }
  }
}
