/*
 * Describes one structure heading: nesting level, title text, owning cell type and optional
 * in-cell position.
 */
package com.intellij.jupyter.core.jupyter.structure

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

data class JupyterCellTitleInfo(val level: Int, val title: String, val cellType: JupyterCellType, val isCodeCellHeading: Boolean = false, val indexInCell: Int? = null)
