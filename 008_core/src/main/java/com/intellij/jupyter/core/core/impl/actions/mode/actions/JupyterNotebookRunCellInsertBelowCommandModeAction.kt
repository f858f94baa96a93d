package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.core.impl.actions.run.NotebookRunCellInsertBelowAction
import com.intellij.openapi.actionSystem.AnActionEvent

internal class JupyterNotebookRunCellInsertBelowCommandModeAction : NotebookRunCellInsertBelowAction() {
  override fun update(event : AnActionEvent) {
    super.update(event)
    // This replaces the visibility computed by super with the command-mode check alone.
    event.presentation.setEnabledAndVisible(JupyterCommandModeActionsHelper.isCommandModeActionEnabled(event.dataContext))
  }
}
