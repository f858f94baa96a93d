/*
 * Maps nbformat MARKDOWN cells onto the editor's MARKDOWN cell type, with an "md" header and the
 * Markdown icon and label. Split, merge, debug and ML actions are enabled, and outputs are
 * reported as needing no clearing.
 */
package com.intellij.jupyter.core.core.types

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import javax.swing.Icon
import org.jetbrains.plugins.notebooks.psi.jupyter.markdownLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import com.intellij.jupyter.core.core.JupyterCellTypeProvider

class MarkdownJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType = JupyterCellType.MARKDOWN
  override val cellType = CellType.MARKDOWN

  override val cellHeader = "md"

  /**
   * Ignores the caller's default and always returns the shared markdownLanguage, unlike the code
   * providers, which pass the default through unchanged.
   */
  override fun getLanguage(default: Language): Language {
    return markdownLanguage
  }

  override val cellTypeIcon: Icon
    get() = JupyterCoreIcons.MarkdownCell

  override val presentationText: String
    get() = JupyterBundle.message("jupyter.cell.type.markdown")

  override val isSplitActionSupported = true

  override val isMergeActionSupported: Boolean
    get() = true

  override val isDebugActionSupported: Boolean = true

  override val isMLActionSupported: Boolean = true

  override fun needToClearOutputs(): Boolean = false
}
