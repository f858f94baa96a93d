/*
 * Binds an editor action to a handler that passes the data context and the runCell operation to
 * NotebookCellLinesActionUtil.withRunActionsHandler; enablement is inherited from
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

internal class NotebookRunCellAction : EditorAction(NotebookRunCellAction.Handler()), JupyterEditorAction {

  class Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // The helper supplies the receiver for the unbound runCell reference.
      NotebookCellLinesActionUtil.withRunActionsHandler(dataContext, NotebookEditorRunActionsHandler::runCell)
    }
  }

  companion object {
    /**
     * The sibling run-and-insert actions fetch this action by this exact string.
     */
    const val ID = "NotebookRunCellAction"
  }
}
