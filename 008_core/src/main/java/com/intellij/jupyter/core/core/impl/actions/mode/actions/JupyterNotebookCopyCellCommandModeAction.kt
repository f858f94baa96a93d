/*
 * Command-mode copy-cell action: the behaviour is inherited, and only availability is redefined
 * through the shared command-mode check.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.common.NotebookCopyCellAction
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Make copy of the selected cell
 *
 * @see [com.intellij.jupyter.core.core.impl.actions.common.NotebookCopyCellAction]
 */
internal class JupyterNotebookCopyCellCommandModeAction : NotebookCopyCellAction() {

  /**
   * Both flags follow the helper, so the action is hidden, not just greyed out, whenever the
   * helper returns false.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
