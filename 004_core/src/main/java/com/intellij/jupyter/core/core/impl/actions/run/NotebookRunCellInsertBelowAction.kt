/*
 * Runs the current cell, inserts a code cell below it, and then moves focus to the next cell.
 * Rather than calling run logic directly, the handler wraps its data context in a synthetic event.
 * It then invokes the registered run-cell and insert-code-cell actions in that order, so each
 * follows its own actionPerformed path. Subclasses can replace the enablement rules through
 * createActionUpdater, while update itself stays final.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCodeCellAction
import com.intellij.jupyter.core.jupyter.helper.JupyterActionHelper
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction

open class NotebookRunCellInsertBelowAction : EditorAction(Handler()), JupyterEditorAction {

  // Skip `super.update` and use `this.actionUpdater` instead
  final override fun update(e: AnActionEvent) = actionUpdater.update(this, e)

  class Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // The event has place "in-action", no UI kind, and a null presentation and input event, so
      // it carries only the caller's data context to both actions.
      val event = AnActionEvent.createEvent(dataContext, null, "in-action", ActionUiKind.NONE, null)
      // Actions are looked up by class simple name as the action ID, so each one must be
      // registered under exactly that name.
      ActionManager.getInstance().getAction(NotebookRunCellAction::class.java.simpleName).actionPerformed(event)
      ActionManager.getInstance().getAction(NotebookInsertCodeCellAction::class.java.simpleName).actionPerformed(event)
      // Runs last, only after both the run and the insert actions have been invoked.
      JupyterActionHelper.focusNextCellAfterRun(dataContext)
    }
  }

  open fun createActionUpdater() = jupyterActionUpdater.derive {
    addEnabledProvider { _, event -> NotebookActionHandler.isNotUnderDebugger(event) }
  }

  /**
   * Built once per instance from createActionUpdater, so an override decides which rules update
   * applies.
   */
  private val actionUpdater = createActionUpdater()

  companion object {
    const val ID = "NotebookRunCellInsertBelowAction"
  }
}
