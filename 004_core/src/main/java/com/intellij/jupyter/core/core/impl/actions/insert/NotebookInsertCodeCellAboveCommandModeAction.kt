/*
 * Code-cell insert action for command mode: its direction is fixed to UP, shouldChangeToEditMode
 * is false, and it derives the base updater with availableOnlyInCommandMode so the action is
 * offered in command mode only.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.jupyter.core.jupyter.CellType

internal class NotebookInsertCodeCellAboveCommandModeAction : NotebookInsertCellAction(CellType.CODE) {
  override val forceInsertDirection: ActionDestination = ActionDestination.UP

  override val shouldChangeToEditMode: Boolean = false

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      availableOnlyInCommandMode()
    }
  }
}
