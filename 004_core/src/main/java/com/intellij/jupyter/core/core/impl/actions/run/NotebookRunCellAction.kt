/*
 * Runs the current cell by handing the data context and NotebookEditorRunActionsHandler::runCell
 * to NotebookCellLinesActionUtil.withRunActionsHandler. Unlike the run-all actions, this class is
 * public, and NotebookRunCellInsertBelowAction fetches it by its simple class name.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction

class NotebookRunCellAction : EditorAction(Handler()), JupyterEditorAction {

  // Skip `super.update` and use `this.actionUpdater` instead
  override fun update(event: AnActionEvent) = actionUpdater.update(this, event)

  class Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      NotebookCellLinesActionUtil.withRunActionsHandler(dataContext, NotebookEditorRunActionsHandler::runCell)
    }
  }


  /**
   * Keeps the shared Jupyter rules and adds one provider that disables the action while the
   * notebook is under the debugger.
   */
  private val actionUpdater = jupyterActionUpdater.derive {
    addEnabledProvider { _, event -> NotebookActionHandler.isNotUnderDebugger(event) }
  }
}
