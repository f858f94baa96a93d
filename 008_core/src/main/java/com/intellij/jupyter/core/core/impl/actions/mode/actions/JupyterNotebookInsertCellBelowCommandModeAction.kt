/*
 * Inherited insert-below behaviour exposed for command mode; the shared command-mode check alone
 * decides whether it is shown and enabled.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.actions

import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellBelowAction
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Insert a cell below the selected cell
 *
 * @see [com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellBelowAction]
 */
internal class JupyterNotebookInsertCellBelowCommandModeAction : NotebookInsertCellBelowAction() {

  /**
   * The override comes after super, so a disabled base result can still become enabled here.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabledAndVisible = JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext)
  }
}
