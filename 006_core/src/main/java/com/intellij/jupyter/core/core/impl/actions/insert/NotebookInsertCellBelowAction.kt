/*
 * Inserts an empty code cell below the selected one; the protected constructor allows creation
 * only through subclasses.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines

open class NotebookInsertCellBelowAction protected constructor() : NotebookInsertCell(
  ActionDestination.DOWN,
  NotebookCellLines.CellType.CODE
)
