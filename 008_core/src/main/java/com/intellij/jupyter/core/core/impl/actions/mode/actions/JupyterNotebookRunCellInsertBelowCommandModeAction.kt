/*
 * Keeps the inherited action and its action updater, and adds one visual customizer that decides
 * the action's presentation.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.core.impl.actions.run.NotebookRunCellInsertBelowAction

internal class JupyterNotebookRunCellInsertBelowCommandModeAction : NotebookRunCellInsertBelowAction() {
  override fun createActionUpdater() = super.createActionUpdater().derive {
    // Enabled and visible are set together from the command-mode helper's check of this event's
    // data context, so both are either true or false.
    addVisualCustomizer { _, event -> event.presentation.setEnabledAndVisible(JupyterCommandModeActionsHelper.isCommandModeActionEnabled(event.dataContext)) }
  }
}
