/*
 * Moves the cell selection one step in a fixed direction. Each subclass fixes the direction at
 * construction, and the same value drives both the enablement check and the move. The action is
 * offered only in a Jupyter file and only when the helper finds an interval in that direction.
 */
package com.intellij.jupyter.core.core.impl.actions.select

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.JupyterActionHelper
import com.intellij.jupyter.core.jupyter.helper.inJupyterFile
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

sealed class NotebookSelectCellBelowOrAboveAction(private val direction: ActionDestination) : DumbAwareAction(),  JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {

  private val actionUpdater: JupyterActonUpdater = createActionUpdater()

  open fun createActionUpdater(): JupyterActonUpdater = getJupyterActionUpdater().derive {
    addEnabledProvider { action, e -> e.dataContext.inJupyterFile }
    // All providers must pass; a null interval from the helper disables the action.
    addEnabledProvider { _, e -> JupyterActionHelper.getNextInterval(e.dataContext, direction) != null }
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  final override fun update(event: AnActionEvent) = actionUpdater.update(this, event)

  override fun actionPerformed(event: AnActionEvent) {
    JupyterActionHelper.performSelectCell(event.dataContext, direction)
  }

}
