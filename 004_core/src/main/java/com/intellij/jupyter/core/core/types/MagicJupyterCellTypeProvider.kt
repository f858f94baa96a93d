/*
 * Describes MAGIC cells, which the editor treats as ordinary CODE cells. They take the caller's
 * language, show the code label and icon, and carry an empty header. They allow split, debug and
 * ML actions and report that outputs need no clearing.
 */
package com.intellij.jupyter.core.core.types

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import javax.swing.Icon
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import com.intellij.jupyter.core.core.JupyterCellTypeProvider

class MagicJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType: JupyterCellType = JupyterCellType.MAGIC
  override val cellType: CellType = CellType.CODE

  /**
   * Returns the default unchanged, so magic cells get the same language as plain code cells.
   */
  override fun getLanguage(default: Language): Language {
    return default
  }

  override val cellHeader: String
    get() = ""

  override val presentationText: String
    get() = JupyterBundle.message("jupyter.cell.type.code")

  override val isSplitActionSupported: Boolean = true

  override val isNoCode: Boolean = false
  override fun needToClearOutputs(): Boolean = false

  override val isDebugActionSupported: Boolean = true

  override val isMLActionSupported: Boolean = true

  override val cellTypeIcon: Icon
    get() = JupyterCoreIcons.CodeCell

}
