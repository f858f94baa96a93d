/*
 * Wraps two actions into one, dispatching to either the edit-mode or command-mode action based on
 * the Jupyter editor's current notebook mode. During update, the presentation's text and
 * description are copied from whichever action fits the current mode, and actionPerformed forwards
 * the event to that same action. Both paths pick the action through one private helper, so the
 * menu label always names the action that will run.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor

/**
 * The template text is taken lazily from the edit-mode action, which gives the action a label
 * before any editor is known.
 */
sealed class JupyterModeDependentAction(private val editModeAction: AnAction, private val commandModeAction: AnAction)
    : AnAction({editModeAction.templatePresentation.text}), JupyterEditorAction {
    private val actionUpdater = getJupyterActionUpdater()
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    // Final, so subclasses cannot skip the updater or the mode-based text swap.
    final override fun update(event: AnActionEvent) {
        actionUpdater.update(this, event) {
            // Without a Jupyter editor in the context, the block returns early and the
            // presentation keeps its earlier text and description.
            val jupyterEditor = event.dataContext.getJupyterEditor() ?: return@update
            val currentAction = getCurrentAction(jupyterEditor)
            event.presentation.description = currentAction.templatePresentation.description
            event.presentation.text = currentAction.templatePresentation.text
        }
    }

    override fun actionPerformed(event: AnActionEvent) {
        val jupyterEditor = event.dataContext.getJupyterEditor() ?: return
        // The chosen action gets the original event, so it sees the same data context.
        getCurrentAction(jupyterEditor).actionPerformed(event)
    }

    private fun getCurrentAction(editor: Editor): AnAction {
        // The when expression covers both NotebookEditorMode values, so adding a new mode forces a
        // choice here.
        return when (editor.getCurrentMode()) {
            NotebookEditorMode.EDIT -> editModeAction
            NotebookEditorMode.COMMAND -> commandModeAction
        }
    }
}
