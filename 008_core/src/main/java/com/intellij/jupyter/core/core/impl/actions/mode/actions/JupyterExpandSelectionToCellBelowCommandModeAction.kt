/*
 * Wraps the inherited expand-selection-below action so that it is shown and enabled only when the
 * shared command-mode check passes.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.expand.NotebookExpandSelectionToCellBelowAction
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Expand selection to the cell below
 */
internal class JupyterExpandSelectionToCellBelowCommandModeAction : NotebookExpandSelectionToCellBelowAction() {

  /**
   * The base update runs first; its enabled and visible state is then replaced by the helper's
   * answer alone.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
