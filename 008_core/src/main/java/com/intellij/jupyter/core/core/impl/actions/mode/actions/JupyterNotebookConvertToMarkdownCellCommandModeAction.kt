/*
 * The same command-mode gating wrapped around the inherited convert-to-Markdown action, with
 * visibility and enablement taken from the shared check.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.convert.NotebookConvertToMarkdownCellAction
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Convert the selected cell to [MarkdownCell]
 *
 * @see [com.intellij.jupyter.core.core.impl.actions.convert.NotebookConvertToMarkdownCellAction]
 */
internal class JupyterNotebookConvertToMarkdownCellCommandModeAction : NotebookConvertToMarkdownCellAction() {

  /**
   * Whatever the base update decided about enabled and visible is discarded here; other
   * presentation changes it made remain.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
