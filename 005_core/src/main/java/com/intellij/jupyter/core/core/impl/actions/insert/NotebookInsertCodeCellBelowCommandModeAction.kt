/*
 * Public code-cell insertion action limited to command mode, with shouldChangeToEditMode off and
 * no forced insert direction.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.notebooks.visualization.NotebookCellLines

class NotebookInsertCodeCellBelowCommandModeAction : NotebookInsertCellAction(NotebookCellLines.CellType.CODE) {
  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      availableOnlyInCommandMode()
    }
  }

  override val shouldChangeToEditMode: Boolean = false
}
