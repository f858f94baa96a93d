/*
 * Inherits cell deletion unchanged and limits it to contexts where the shared command-mode check
 * passes.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.common.NotebookDeleteCellAction
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Delete the selected cell
 *
 * @see [com.intellij.jupyter.core.core.impl.actions.common.NotebookDeleteCellAction]
 */
internal class JupyterNotebookDeleteCellCommandModeAction : NotebookDeleteCellAction() {

  /**
   * The base update's enabled and visible decision never survives; the helper's value always wins.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
