/*
 * Triggers NotebookEditorRunActionsHandler.runAllAbove by handing the data context and the method
 * reference to NotebookCellLinesActionUtil.withRunActionsHandler. Enablement combines the
 * inherited caret check with the shared Jupyter updater, plus a debugger check.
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

internal class NotebookRunAllAboveAction : EditorAction(Handler()), JupyterEditorAction {

  // Skip `super.update` and use `this.actionUpdater` instead
  override fun update(event: AnActionEvent) = actionUpdater.update(this, event)

  class Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      NotebookCellLinesActionUtil.withRunActionsHandler(dataContext, NotebookEditorRunActionsHandler::runAllAbove)
    }
  }

  /**
   * Derived from the shared updater, so its base rules still apply, with one extra provider that
   * disables the action while the notebook is under the debugger.
   */
  private val actionUpdater = jupyterActionUpdater
    .derive {
      addEnabledProvider { _, event -> NotebookActionHandler.isNotUnderDebugger(event) }
    }

  companion object {
    const val ID = "NotebookRunAllAboveAction"
  }
}
