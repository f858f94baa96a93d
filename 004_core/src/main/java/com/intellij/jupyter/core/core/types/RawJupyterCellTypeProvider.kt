/*
 * Maps nbformat RAW cells onto the editor's RAW cell type, with a "raw" header and the raw-cell
 * label. Split actions are allowed, and outputs are reported as needing no clearing.
 */
package com.intellij.jupyter.core.core.types

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import com.intellij.jupyter.core.core.JupyterCellTypeProvider

class RawJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType = JupyterCellType.RAW
  override val cellType = CellType.RAW
  override val cellHeader = "raw"

  override val presentationText: String
    get() = JupyterBundle.message("jupyter.cell.type.raw")

  override val isSplitActionSupported = true

  /**
   * False here, while the HTML and heading providers, which also map to RAW, enable it.
   */
  override val isMLActionSupported = false

  override fun needToClearOutputs(): Boolean = false
}
