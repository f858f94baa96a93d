package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.psi.tree.IElementType

/**
 * Element types of the notebook template as seen from a cell language's file: [OUTER] is the
 * template's own text there (the cell marker lines between the cells' code).
 */
object JupyterTemplateTypes {
  /**
   * Outer type for TEMPLATE_DATA: covers every part of the text that isn't CODE_SOURCE.
   */
  @JvmField val OUTER = IElementType("JUPYTER_OUTER", JupyterLanguage)
}
