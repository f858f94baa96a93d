/*
 * Holds what a notebook cell's structure entry shows: heading level, localized title, cell type
 * and a code-heading flag.
 */
package com.intellij.jupyter.core.jupyter.structure

import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal data class JupyterCellTitleInfo(
  val level: Int,
  val title: @Nls String,
  val cellType: JupyterCellType,
  val isCodeCellHeading: Boolean = false
)
