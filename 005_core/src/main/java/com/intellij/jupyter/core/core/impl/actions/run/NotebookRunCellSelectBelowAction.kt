/*
 * Editor action that runs the current cell and then moves on, adding a code cell only when none
 * exists below. It fires the registered run-cell action with a synthetic event, checks for a next
 * interval in the DOWN direction, and then moves focus. It is marked as a frontend action through
 * ActionRemoteBehaviorSpecification.Frontend.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCodeCellAction
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.JupyterActionHelper
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction

/**
 * Executes the selected cell and moves to the next one, inserting a new cell if there is none below
 */
internal class NotebookRunCellSelectBelowAction : EditorAction(Handler), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {

  companion object {
    /**
     * ID is the class's simple name, matching how the sibling actions are registered; companion
     * initialization throws if that name is unavailable.
     */
    private val ID = NotebookRunCellSelectBelowAction::class.simpleName
                     ?: throw IllegalStateException("Cannot get class simple name")

    fun getID() = ID
  }

  private val actionUpdater = getJupyterActionUpdater()

  override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event)
  }

  /**
   * A single shared handler object, passed directly to the EditorAction constructor instead of a
   * new Handler instance per action.
   */
  object Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // Same synthetic event as in run-and-insert: the handler's data context, place "in-action",
      // no presentation, reused for every step.
      val alsoEvent = AnActionEvent.createEvent(dataContext, null, "in-action", ActionUiKind.NONE, null)
      ActionManager.getInstance()
        .getAction(NotebookRunCellAction::class.java.simpleName)
        .actionPerformed(alsoEvent)
      // Queried after the run, from the event's data context; null means no cell interval below
      // the current one.
      val nextInterval = JupyterActionHelper.getNextInterval(alsoEvent.dataContext, ActionDestination.DOWN)
      // Only when nothing follows is a code cell inserted; if the insert action is not registered,
      // the null lookup is skipped.
      if (nextInterval == null) {
        val action: AnAction? = ActionManager.getInstance()
          .getAction(NotebookInsertCodeCellAction::class.java.simpleName)
        action?.actionPerformed(alsoEvent)
      }
      // Runs in both branches, whether or not a cell was inserted.
      JupyterActionHelper.focusNextCellAfterRun(dataContext)
    }
  }
}
