/*
 * Runs the current cell and then moves on: after the run-cell action, it inserts a new cell below
 * when no next interval exists downward, and otherwise invokes the focus-next-cell-after-run
 * action. The handler object only delegates to a companion function, so the same sequence can be
 * started elsewhere with just a data context.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.JupyterActionHelper
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction

@Suppress("LocalVariableName")
internal class NotebookRunCellSelectBelowAction : EditorAction(Handler), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {

  /**
   * A singleton object, so the EditorAction receives the object itself rather than a new Handler
   * instance as the sibling actions do.
   */
  object Handler : NotebookActionHandler() {

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      runCellSelectBelow(dataContext)
    }

  }

  companion object {
    const val ID = "NotebookRunCellSelectBelowAction"

    internal fun runCellSelectBelow(dataContext: DataContext) {
      val RunCell = ActionManager.getInstance().getAction("NotebookRunCellAction")
      val InsertCellBelow = ActionManager.getInstance().getAction("NotebookInsertCellBelowAction")
      val FocusNextCellAfterRun = ActionManager.getInstance().getAction("NotebookFocusNextCellAfterRunAction")
      // One synthetic event with the place "in-action" is reused for every chained call; calling
      // actionPerformed directly skips their update checks.
      val event = AnActionEvent.createEvent(dataContext, null, "in-action", ActionUiKind.NONE, null)

      RunCell.actionPerformed(event)

      // The next interval is looked up only after the run, from the event's data context; when
      // getNextInterval finds nothing in the DOWN direction it returns null and a cell is
      // inserted, otherwise focus moves to the next cell.
      val intervalBelow = JupyterActionHelper.getNextInterval(event.dataContext, ActionDestination.DOWN)
      val action = if (intervalBelow == null) InsertCellBelow else FocusNextCellAfterRun
      action.actionPerformed(event)
    }
  }

}
