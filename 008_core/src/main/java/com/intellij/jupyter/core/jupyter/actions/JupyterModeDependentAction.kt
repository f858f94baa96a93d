package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor

/**
 * Class for 2 actions with the same place/shortcut but different function due to the current
 * Jupyter editor state. Usually type of the current state (edit or command) defines which action
 * should be executed for it.
 */
sealed class JupyterModeDependentAction(
  private val editModeAction: AnAction,
  private val commandModeAction: AnAction
) : AnAction({ editModeAction.templatePresentation.text }), JupyterEditorAction {

  // Update runs on a background thread, so it only reads the mode and template presentations.
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  // Stays enabled even with no Jupyter editor in context, keeping the previous text and
  // description.
  override fun update(event: AnActionEvent) {
    event.presentation.isEnabled = true
    val editor = event.dataContext.getJupyterEditor() ?: return
    val currentAction = getCurrentAction(editor)
    event.presentation.description = currentAction.templatePresentation.description
    event.presentation.text = currentAction.templatePresentation.text
  }

  // The chosen action receives the same event, so it sees this action's place and data context.
  override fun actionPerformed(event: AnActionEvent) {
    val editor = event.dataContext.getJupyterEditor() ?: return
    getCurrentAction(editor).actionPerformed(event)
  }

  // The when must stay exhaustive: adding a mode without a branch here stops compiling.
  private fun getCurrentAction(editor: Editor): AnAction {
    return when (editor.getCurrentMode()) {
      NotebookEditorMode.EDIT -> editModeAction
      NotebookEditorMode.COMMAND -> commandModeAction
    }
  }

}
