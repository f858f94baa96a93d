/*
 * Switches a Jupyter notebook editor from command mode into edit mode. The derived updater enables
 * and shows the action only inside a Jupyter file while a command-mode action is active, and
 * running it passes the event's data context to the shared mode helper.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.jupyter.helper.inJupyterFile
import com.intellij.jupyter.core.jupyter.helper.isCommandModeActionActive
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterTurnEditModeOnAction : DumbAwareAction(), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {
  private val actionUpdater = jupyterActionUpdater.derive {
    addEnabledAndVisibleProvider { _, e ->
      e.inJupyterFile && e.isCommandModeActionActive
    }
  }

  /**
   * Update runs on a background thread, so the enable check must not need the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event)
  }

  override fun actionPerformed(e: AnActionEvent) {
    JupyterCommandModeActionsHelper.setEditMode(e.dataContext)
  }
}
