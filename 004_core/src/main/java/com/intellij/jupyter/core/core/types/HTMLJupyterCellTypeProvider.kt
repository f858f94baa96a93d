/*
 * Maps nbformat HTML cells onto the editor's RAW cell type. They reuse the raw-cell label, and
 * their header is "html" where plain raw cells use "raw".
 */
package com.intellij.jupyter.core.core.types

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import com.intellij.jupyter.core.core.JupyterCellTypeProvider

/**
 * Supports Jupyter Notebooks with the HTML cell type;
 * such cells are shown as raw cells.
 */
internal class HTMLJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType: JupyterCellType
    get() = JupyterCellType.HTML
  override val cellType: CellType
    get() = CellType.RAW
  override val cellHeader: String
    get() = "html"

  override val presentationText: String
    get() = JupyterBundle.message("jupyter.cell.type.raw")

  override val isSplitActionSupported: Boolean
    get() = true

  /**
   * Unlike the plain raw provider, which sets this to false, HTML cells enable both ML and debug
   * actions.
   */
  override val isMLActionSupported: Boolean = true

  override val isDebugActionSupported: Boolean = true

  override fun needToClearOutputs(): Boolean = false

}
