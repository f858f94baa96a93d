/*
 * Reports a cell inserted into a notebook at an index.
 */
package com.intellij.jupyter.core.jupyter.nbformat

data class CellAdded(override val notebook: JupyterNotebook, val cell: JupyterCell, val index: Int) : JupyterCellCountEvent
