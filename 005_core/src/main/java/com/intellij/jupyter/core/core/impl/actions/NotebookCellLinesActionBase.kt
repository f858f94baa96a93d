/*
 * Base for notebook actions that need the notebook editor and its cell lines. The final
 * actionPerformed resolves both from the event's data context and passes them to the abstract
 * overload. Enablement comes from an updater derived from jupyterActionUpdater that also requires
 * a notebook editor in the context.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction

/**
 * Simplifies action for use with Jupyter notebook
 */
abstract class NotebookCellLinesActionBase : DumbAwareAction(), JupyterEditorAction {

  private val actionUpdater = createActionUpdater()

  open override fun getActionUpdateThread() = ActionUpdateThread.BGT

  final override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event)
  }

  abstract fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines)

  final override fun actionPerformed(event: AnActionEvent) {
    // Enablement is rechecked here so that the abstract overload runs only when the updater would
    // enable the action.
    if (!actionUpdater.isEnabled(this, event)) return
    val editor = NotebookDataContext.getNotebookEditor(event.dataContext) ?: return
    val cellLines = NotebookCellLines.get(editor)

    actionPerformed(event, editor, cellLines)
  }

  open fun createActionUpdater() = jupyterActionUpdater.derive {
    addEnabledProvider { _, event -> NotebookDataContext.getNotebookEditor(event.dataContext) != null }
  }
}
