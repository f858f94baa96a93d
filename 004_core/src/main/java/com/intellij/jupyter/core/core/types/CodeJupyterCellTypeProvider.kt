/*
 * Maps the nbformat CODE cell type onto the editor's CODE cell type and supplies its presentation:
 * a bundle label, the code-cell icon and no header. Content keeps the caller's language, the cell
 * is marked as code, and split, merge, debug and ML actions are all enabled.
 */
package com.intellij.jupyter.core.core.types

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import javax.swing.Icon
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import com.intellij.jupyter.core.core.JupyterCellTypeProvider

class CodeJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType = JupyterCellType.CODE
  override val cellType = CellType.CODE

  override fun getLanguage(default: Language): Language {
    return default
  }

  override val presentationText: String
    get() = JupyterBundle.message("jupyter.cell.type.code")

  override val isNoCode = false

  /**
   * Null here, whereas the magic-capable code providers in this package return an empty string.
   */
  override val cellHeader: String?
    get() = null

  override val isSplitActionSupported = true

  override val isMergeActionSupported = true

  override val isDebugActionSupported: Boolean = true

  override val isMLActionSupported: Boolean = true

  override val cellTypeIcon: Icon
    get() = JupyterCoreIcons.CodeCell
}
