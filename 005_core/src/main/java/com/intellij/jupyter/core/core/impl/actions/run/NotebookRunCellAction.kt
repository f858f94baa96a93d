/*
 * Editor action that runs the current cell: its handler passes the data context to
 * NotebookCellLinesActionUtil.withRunActionsHandler with the run-cell closure, and the shared
 * Jupyter updater sets its state. The run-and-insert and run-and-select actions call it through
 * ActionManager by its class's simple name.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction

internal class NotebookRunCellAction : EditorAction(Handler()), JupyterEditorAction {
  class Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // Editor and caret are unused; the closure receives only the data context.
      NotebookCellLinesActionUtil.withRunActionsHandler(dataContext, NotebookRunCellActionHandlerDoExecuteClosure)
    }
  }

  private val actionUpdater = getJupyterActionUpdater()

  override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event)
  }
}
