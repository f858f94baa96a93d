/*
 * Inserts an empty code cell below the selected cell, or after the whole section when that cell is
 * a markdown header. ID holds its action id as a constant.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines.CellType

open class NotebookInsertCellBelowAction protected constructor() : NotebookInsertCell(ActionDestination.DOWN, CellType.CODE) {
  companion object {
    const val ID: String = "NotebookInsertCellBelowAction"
  }
}
