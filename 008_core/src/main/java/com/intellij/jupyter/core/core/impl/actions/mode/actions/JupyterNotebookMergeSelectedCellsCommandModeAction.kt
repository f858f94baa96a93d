/*
 * Command-mode variant of the inherited merge-selected-cells action, gated only by the shared
 * command-mode check.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.merge.NotebookMergeSelectedCellsAction
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Merge the selected cells into a single one
 *
 * @see [com.intellij.jupyter.core.core.impl.actions.merge.NotebookMergeSelectedCellsAction]
 */
internal class JupyterNotebookMergeSelectedCellsCommandModeAction : NotebookMergeSelectedCellsAction() {

  /**
   * The helper's answer replaces the base decision, so the action can be enabled even when the
   * base would have disabled it.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
