/*
 * Moves the cell selection one cell up or down, with the direction fixed per subclass of the
 * sealed class. A single updater, built at construction, enables the action only inside a Jupyter
 * file and only when a neighbouring cell exists in that direction. Performing the action hands the
 * data context and direction to JupyterActionHelper.performSelectCell.
 */
package com.intellij.jupyter.core.core.impl.actions.select

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.JupyterActionHelper
import com.intellij.jupyter.core.jupyter.helper.inJupyterFile
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

sealed class NotebookSelectCellBelowOrAboveAction(private val direction: ActionDestination) : DumbAwareAction(), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  /**
   * Built during construction from an open function, so overrides must not depend on subclass
   * state.
   */
  private val actionUpdater: JupyterActonUpdater = createActionUpdater()

  final override fun update(e: AnActionEvent) {
    actionUpdater.update(this, e)
  }

  open fun createActionUpdater(): JupyterActonUpdater = jupyterActionUpdater.derive {
    addEnabledProvider { action, e -> e.dataContext.inJupyterFile }
    // This disables the action at the first or last cell, where no interval exists in the chosen
    // direction.
    addEnabledProvider { action, e -> JupyterActionHelper.getNextInterval(e.dataContext, direction) != null }
  }

  /**
   * No enablement re-check happens here, so a direct invocation relies on performSelectCell to
   * handle a missing neighbour.
   */
  override fun actionPerformed(e: AnActionEvent) {
    JupyterActionHelper.performSelectCell(e.dataContext, direction)
  }
}
