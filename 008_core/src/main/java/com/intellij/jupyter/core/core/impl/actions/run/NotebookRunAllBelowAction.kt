/*
 * Binds an editor action to a handler that passes the data context and the runAllBelow operation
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

internal class NotebookRunAllBelowAction : EditorAction(NotebookRunAllBelowAction.Handler()), JupyterEditorAction {

  class Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // The unbound method reference leaves it to the helper to supply the
      // NotebookEditorRunActionsHandler receiver.
      NotebookCellLinesActionUtil.withRunActionsHandler(dataContext, NotebookEditorRunActionsHandler::runAllBelow)
    }
  }

  companion object {
    /**
     * The ID equals the class name, as other actions expect when looking it up.
     */
    const val ID = "NotebookRunAllBelowAction"
  }
}
