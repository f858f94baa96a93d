/*
 * Command-mode variant of the inherited move-up action, available only when the shared
 * command-mode check passes.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.core.impl.actions.move.NotebookMoveCellUpAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Move the selected cell up
 *
 * @see [com.intellij.jupyter.core.core.impl.actions.move.NotebookMoveCellUpAction]
 */
internal class JupyterNotebookMoveCellUpCommandModeAction : NotebookMoveCellUpAction() {

  /**
   * super.update runs first, then the helper's result becomes the final enabled and visible state.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
