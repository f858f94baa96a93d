/*
 * Code-cell insertion action that adds a command-mode-only restriction to the base updater, forces
 * the UP destination and turns shouldChangeToEditMode off.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines

internal class NotebookInsertCodeCellAboveCommandModeAction : NotebookInsertCellAction(NotebookCellLines.CellType.CODE) {
  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      availableOnlyInCommandMode()
    }
  }

  /**
   * Fixed to UP regardless of any direction chosen elsewhere.
   */
  override val forceInsertDirection: ActionDestination = ActionDestination.UP
  override val shouldChangeToEditMode: Boolean = false
}
