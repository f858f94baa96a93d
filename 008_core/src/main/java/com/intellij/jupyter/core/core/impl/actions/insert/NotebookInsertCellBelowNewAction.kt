/*
 * Border variant that inserts an empty code cell below the hovered cell with no custom header; its
 * constructor is private.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines.CellType

class NotebookInsertCellBelowNewAction private constructor() : NotebookCellBorderInsertBelowAction(ActionDestination.DOWN, CellType.CODE)
