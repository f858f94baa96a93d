/*
 * Code-cell insert action for command mode with no forced direction; it sets
 * shouldChangeToEditMode to false and derives the base updater to be available in command mode
 * only.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.notebooks.jupyter.core.jupyter.CellType

internal class NotebookInsertCodeCellBelowCommandModeAction : NotebookInsertCellAction(CellType.CODE) {
  override val shouldChangeToEditMode: Boolean = false

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      availableOnlyInCommandMode()
    }
  }
}
