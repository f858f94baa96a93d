/*
 * Command-mode variant of the inherited move-down action; the shared command-mode check decides
 * its availability.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.core.impl.actions.move.NotebookMoveCellDownAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Move the selected cell down
 *
 * @see [com.intellij.jupyter.core.core.impl.actions.move.NotebookMoveCellDownAction]
 */
internal class JupyterNotebookMoveCellDownCommandModeAction : NotebookMoveCellDownAction() {

  /**
   * After super.update, both enabled and visible are set from the helper, discarding the base
   * class's choice.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
