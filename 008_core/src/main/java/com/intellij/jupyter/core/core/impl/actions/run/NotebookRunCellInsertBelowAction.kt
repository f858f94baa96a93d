/*
 * Chains two registered actions, looked up by ID through ActionManager, into one: the run-cell
 * action and then the insert-cell-below action, both given one event built from this handler's
 * data context.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction

@Suppress("LocalVariableName")
internal open class NotebookRunCellInsertBelowAction : EditorAction(Handler()), JupyterEditorAction {
  internal class Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      val RunCell = ActionManager.getInstance().getAction("NotebookRunCellAction")
      val InsertCellBelow = ActionManager.getInstance().getAction("NotebookInsertCellBelowAction")
      // The event has no presentation or input event and uses the place "in-action"; since
      // actionPerformed is called directly, the chained actions' update checks are skipped.
      val event = AnActionEvent.createEvent(dataContext, null, "in-action", ActionUiKind.NONE, null)

      // Order matters: the cell runs before the new cell is inserted, and both calls share the
      // same event and data context.
      RunCell.actionPerformed(event)
      InsertCellBelow.actionPerformed(event)
    }
  }

  companion object {
    const val ID = "NotebookRunCellInsertBelowAction"
  }
}
