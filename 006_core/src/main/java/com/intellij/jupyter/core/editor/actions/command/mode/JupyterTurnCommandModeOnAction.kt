/*
 * Switches the Jupyter editor from the current data context into command mode. The action is shown
 * and enabled only in a Jupyter file while command mode is not already active.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.jupyter.helper.inJupyterFile
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterTurnCommandModeOnAction : DumbAwareAction(), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {

  /**
   * Update runs on a background thread, so the checks it makes must not require the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(event: AnActionEvent) {
    with(event.presentation) {
      // Exact complement of the edit-mode action's condition within a Jupyter file, so only one of
      // the two is available at a time.
      isEnabledAndVisible = event.inJupyterFile && !event.isCommandModeActionActive()
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Does nothing if the context holds no Jupyter editor.
    e.dataContext.getJupyterEditor()?.setMode(NotebookEditorMode.COMMAND)
  }
}
