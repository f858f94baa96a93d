/*
 * Command-mode variant of the inherited collapse-outputs action, shown and enabled only when the
 * shared command-mode check passes.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.notebooks.visualization.outputs.impl.NotebookOutputCollapseAllInSelectedCellsAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Collapse selected output
 *
 * @see [com.intellij.notebooks.visualization.outputs.impl.NotebookOutputCollapseAllInSelectedCellsAction]
 */
internal class JupyterNotebookCollapseOutputsCommandModeAction : NotebookOutputCollapseAllInSelectedCellsAction() {

  /**
   * Super runs first; the last line then overrides its enabled and visible result, even where the
   * base had disabled the action.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
