/*
 * Keeps the inherited paste behaviour; the shared command-mode check on the event's data context
 * decides whether it is shown and enabled.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.common.NotebookPasteCellAction
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Paste a clipboard content under the selected cell
 *
 * @see [com.intellij.jupyter.core.core.impl.actions.common.NotebookPasteCellAction]
 */
internal class JupyterNotebookPasteCellCommandModeAction : NotebookPasteCellAction() {

  /**
   * The last assignment overrides the base update's enabled and visible state with the helper's
   * answer.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
