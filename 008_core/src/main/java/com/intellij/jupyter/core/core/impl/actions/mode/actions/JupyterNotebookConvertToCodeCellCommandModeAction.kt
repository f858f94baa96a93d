/*
 * Command-mode variant of the inherited convert-to-code action; whether it is available rests on
 * the shared command-mode check rather than on the base class.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.convert.NotebookConvertToCodeCellAction
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Convert the selected [MarkdownCell] to [CodeCell]
 *
 * @see [com.intellij.jupyter.core.core.impl.actions.convert.NotebookConvertToCodeCellAction]
 */
internal class JupyterNotebookConvertToCodeCellCommandModeAction : NotebookConvertToCodeCellAction() {

  /**
   * The flag is set after super.update so the helper's answer is the final enabled and visible
   * state.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
