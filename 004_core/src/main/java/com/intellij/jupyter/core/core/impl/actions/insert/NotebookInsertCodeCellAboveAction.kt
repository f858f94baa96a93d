/*
 * Code-cell insert action whose forceInsertDirection is fixed to UP, requesting the new cell above
 * the current one.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.jupyter.core.jupyter.CellType

internal class NotebookInsertCodeCellAboveAction : NotebookInsertCellAction(CellType.CODE) {
  override val forceInsertDirection: ActionDestination? = ActionDestination.UP
}
