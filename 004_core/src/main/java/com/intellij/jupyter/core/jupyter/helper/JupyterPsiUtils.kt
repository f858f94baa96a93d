/*
 * Finds the Jupyter PSI cell that matches a cell index in an editor, reading the cell list from a
 * cache kept for each PSI file. getPsiCell goes from the editor to its project and PSI file, then
 * asks getPsiCells for the list.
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

  /**
   * Returns null if there is no project, no PSI file or no Jupyter file. An out-of-range index
   * throws only when the list is non-empty and the document is committed. For example, index 5
   * with 3 cells in a committed document fails with IllegalStateException.
   */
  fun getPsiCell(editor: Editor, jupyterCellIndex: Int): JupyterPsiCell? {
    val project = editor.project ?: return null
    val pdm = PsiDocumentManager.getInstance(project)
    val psiFile = pdm.getPsiFile(editor.document) ?: return null
    val cells = getPsiCells(psiFile) ?: return null
    return if (jupyterCellIndex in 0 until cells.size) {
      cells[jupyterCellIndex]
    }
    else {
      if (cells.isNotEmpty() && pdm.isCommitted(editor.document)) {
        error("index is invalid: $jupyterCellIndex, size: ${cells.size}")
      }

      // PSI is not committed yet, so the index may be out of range
      null
    }
  }

  fun getPsiCells(psiFile: PsiFile): List<JupyterPsiCell>? {
    val jupyterPsiFile = psiFile as? JupyterFile ?: return null
    return CachedValuesManager.getCachedValue(psiFile) {
      // The cells are the direct children of the file's first child, and children of any other
      // type are dropped.
      val jupyterPsiCells = jupyterPsiFile.firstChild.children.filterIsInstance<JupyterPsiCell>()
      // The file is the cache dependency, so the list is rebuilt after the file changes.
      CachedValueProvider.Result.create<List<JupyterPsiCell>>(jupyterPsiCells, psiFile)
    }
  }
}
