/*
 * Inserts an empty code cell above the selected cell through NotebookInsertCell with UP and CODE.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines.CellType

open class NotebookInsertCellAboveAction : NotebookInsertCell(ActionDestination.UP, CellType.CODE)
