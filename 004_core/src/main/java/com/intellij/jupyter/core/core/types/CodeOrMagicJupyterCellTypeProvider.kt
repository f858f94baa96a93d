/*
 * Describes cells stored as CODE_OR_MAGIC, which the editor shows as ordinary CODE cells. They use
 * the same label, icon and caller-supplied language as plain code cells, and allow split, debug
 * and ML actions.
 */
package com.intellij.jupyter.core.core.types

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import javax.swing.Icon
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import com.intellij.jupyter.core.core.JupyterCellTypeProvider

class CodeOrMagicJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType = JupyterCellType.CODE_OR_MAGIC
  override val cellType = CellType.CODE

  override fun getLanguage(default: Language): Language {
    return default
  }

  /**
   * Empty rather than null as in the plain code provider.
   */
  override val cellHeader: String
    get() = ""

  override val presentationText: String
    get() = JupyterBundle.message("jupyter.cell.type.code")

  override val isSplitActionSupported = true
  override val isNoCode = false
  /**
   * Returns false, so outputs of these cells are reported as needing no clearing; the plain code
   * provider does not override this method.
   */
  override fun needToClearOutputs(): Boolean = false

  override val isDebugActionSupported: Boolean = true

  override val isMLActionSupported: Boolean = true

  override val cellTypeIcon: Icon
    get() = JupyterCoreIcons.CodeCell

}
