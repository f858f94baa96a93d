/*
 * Bundles the language, nbformat cell type, editor cell type and optional header suffix that
 * describe one kind of notebook cell. A fixed raw-cell value is kept in the companion. Other
 * values are assembled from a cell-type provider, whose language is resolved against the
 * notebook's default code language.
 */
package com.intellij.jupyter.core.jupyter.lang

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import com.intellij.jupyter.core.core.JupyterCellTypeProvider

data class JupyterLangData(
  val language: Language,
  val jupyterCellType: JupyterCellType,
  val cellType: CellType,
  val headerSuffix: String?,
) {
  companion object {
    // plain text data used for raw cells
    val rawData = JupyterLangData(PlainTextLanguage.INSTANCE, JupyterCellType.RAW, CellType.RAW, "raw")

    /**
     * Returns null when no provider is given; otherwise the provider's cellHeader becomes
     * headerSuffix.
     */
    fun getDataByJupyterCellType(notebook: BackedNotebookVirtualFile, cellTypeProvider: JupyterCellTypeProvider?): JupyterLangData? {
      if (cellTypeProvider == null) return null
      val codeLanguage = JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook)
      return JupyterLangData(
        cellTypeProvider.getLanguage(codeLanguage),
        cellTypeProvider.jupyterCellType,
        cellTypeProvider.cellType,
        cellTypeProvider.cellHeader
      )
    }
  }
}
