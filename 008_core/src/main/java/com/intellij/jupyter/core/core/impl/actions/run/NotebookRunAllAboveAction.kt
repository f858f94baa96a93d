/*
 * Binds an editor action to a handler that passes the data context and the runAllAbove operation
 * to NotebookCellLinesActionUtil.withRunActionsHandler; enablement is inherited from
 * NotebookActionHandler.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction

internal class NotebookRunAllAboveAction : EditorAction(NotebookRunAllAboveAction.Handler()), JupyterEditorAction {

  class Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // The unbound method reference leaves it to the helper to supply the
      // NotebookEditorRunActionsHandler receiver along with the arguments.
      NotebookCellLinesActionUtil.withRunActionsHandler(dataContext, NotebookEditorRunActionsHandler::runAllAbove)
    }
  }

  companion object {
    /**
     * The ID equals the class name, the same form other actions use to look run actions up through
     * ActionManager.
     */
    const val ID = "NotebookRunAllAboveAction"
  }
}
