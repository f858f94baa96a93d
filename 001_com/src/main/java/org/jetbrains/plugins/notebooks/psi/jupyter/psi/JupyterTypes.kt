package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.psi.tree.IElementType

/**
 * Token types of the notebook template: the marker lines that start cells and the code between them.
 */
object JupyterTypes {
  @JvmField val CELL_MARKER = IElementType("CELL_MARKER", JupyterLanguage)
  /**
   * Given to a bare "#%%" and to any header other than "md" or "raw".
   */
  @JvmField val CODE_MARKER = IElementType("CODE_MARKER", JupyterLanguage)
  @JvmField val MARKDOWN_MARKER = IElementType("MARKDOWN_MARKER", JupyterLanguage)
  @JvmField val RAW_MARKER = IElementType("RAW_MARKER", JupyterLanguage)
  /**
   * As lexed, it includes the line break after its marker line and the one before the next marker
   * line.
   */
  @JvmField val CODE_SOURCE = IElementType("CODE_SOURCE", JupyterLanguage)
}
