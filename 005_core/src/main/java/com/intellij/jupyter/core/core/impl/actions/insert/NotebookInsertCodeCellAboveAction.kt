/*
 * Always inserts an empty code cell above the selected one, whatever the insert-above flag in the
 * data context says.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines

class NotebookInsertCodeCellAboveAction : NotebookInsertCellAction(NotebookCellLines.CellType.CODE) {
  override val forceInsertDirection: ActionDestination? = ActionDestination.UP
}
