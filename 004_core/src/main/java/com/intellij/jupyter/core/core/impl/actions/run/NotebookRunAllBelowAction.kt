/*
 * Triggers NotebookEditorRunActionsHandler.runAllBelow by handing the data context and the method
 * reference to NotebookCellLinesActionUtil.withRunActionsHandler. Enablement relies on the
 * inherited caret check and the shared Jupyter updater as it is, with no debugger provider added.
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

internal class NotebookRunAllBelowAction : EditorAction(Handler()), JupyterEditorAction {

  // Skip `super.update` and use `this.actionUpdater` instead
  override fun update(event: AnActionEvent) = actionUpdater.update(this, event)

  class Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      NotebookCellLinesActionUtil.withRunActionsHandler(dataContext, NotebookEditorRunActionsHandler::runAllBelow)
    }
  }

  /**
   * The shared updater is used without derive, so only its own rules decide enablement and
   * visibility here.
   */
  private val actionUpdater = jupyterActionUpdater

  companion object {
    const val ID = "NotebookRunAllBelowAction"
  }
}
