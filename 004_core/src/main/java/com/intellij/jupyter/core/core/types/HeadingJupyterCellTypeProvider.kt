/*
 * Maps nbformat HEADING cells onto the editor's RAW cell type, with the raw-cell label and a
 * "heading" header. Split, debug and ML actions are enabled, and outputs are reported as needing
 * no clearing.
 */
package com.intellij.jupyter.core.core.types

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import javax.swing.Icon
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import com.intellij.jupyter.core.core.JupyterCellTypeProvider

internal class HeadingJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType: JupyterCellType
    get() = JupyterCellType.HEADING
  override val cellType: CellType
    get() = CellType.RAW
  override val cellHeader: String
    get() = "heading"

  override val presentationText: String
    get() = JupyterBundle.message("jupyter.cell.type.raw")

  override val isSplitActionSupported: Boolean
    get() = true

  override val isMLActionSupported: Boolean = true

  override val isDebugActionSupported: Boolean = true

  override fun needToClearOutputs(): Boolean = false

  /**
   * Heading cells show the same icon as Markdown cells even though their cell type is RAW.
   */
  override val cellTypeIcon: Icon
    get() = JupyterCoreIcons.MarkdownCell
}
