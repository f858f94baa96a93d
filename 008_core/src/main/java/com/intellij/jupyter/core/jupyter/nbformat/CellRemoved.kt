/*
 * Reports a cell removal by index only, without the cell.
 */
package com.intellij.jupyter.core.jupyter.nbformat

data class CellRemoved(override val notebook: JupyterNotebook, val index: Int) : JupyterCellCountEvent
