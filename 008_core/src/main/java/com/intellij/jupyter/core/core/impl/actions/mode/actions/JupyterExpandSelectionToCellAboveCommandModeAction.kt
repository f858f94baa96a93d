/*
 * Reuses the inherited expand-selection-above action, but shows and enables it only when the
 * shared command-mode check passes.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.expand.NotebookExpandSelectionToCellAboveAction
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Expand selection to the cell above
 */
internal class JupyterExpandSelectionToCellAboveCommandModeAction : NotebookExpandSelectionToCellAboveAction() {

  /**
   * Runs the base update first; the helper's answer then replaces whatever enabled and visible
   * state it set.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
