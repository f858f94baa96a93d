/*
 * Runs the current notebook cell and then moves focus down by one cell, adding a new code cell
 * first when there is nothing below. The editor-action Handler builds a synthetic event from the
 * editor's data context and passes it to the registered run action and, if needed, the insert
 * action. Both are looked up by their class's simple name. Enablement comes from the shared
 * Jupyter updater plus one extra condition.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCodeCellAction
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

/**
 * Runs the current cell, inserts an empty code cell beneath if it is the last one,
 * and then focuses the next cell.
 */
class NotebookRunCellSelectBelowAction : EditorAction(Handler), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {

  companion object {
    const val ID: String = "NotebookRunCellSelectBelowAction"
  }

  override fun update(e: AnActionEvent) {
    actionUpdater.update(this, e)
  }

  object Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // The synthetic event gives the looked-up actions the same data context the editor handler
      // received, with no presentation or UI kind.
      val e = AnActionEvent.createEvent(dataContext, null, "in-action", ActionUiKind.NONE, null)

      // Running comes first, so the last-cell check and the focus move below see the notebook as
      // it is after the run action returns.
      ActionManager.getInstance()
        .getAction(NotebookRunCellAction::class.java.simpleName)
        .actionPerformed(e)

      // A null next interval in the DOWN direction means no cell follows the current one.
      val isLastCell = JupyterActionHelper.getNextInterval(e.dataContext, ActionDestination.DOWN) == null
      if (isLastCell) {
        // The safe call makes the insert step a no-op when no action is registered under that
        // name.
        ActionManager.getInstance()
          .getAction(NotebookInsertCodeCellAction::class.java.simpleName)
          ?.actionPerformed(e)
      }

      // This uses the handler's original data context, not the event, and runs after any insertion
      // so a newly added cell can receive focus.
      JupyterActionHelper.focusNextCellAfterRun(dataContext)
    }
  }

  /**
   * Adds an enabled condition from NotebookActionHandler.isNotUnderDebugger on top of the shared
   * Jupyter updater's rules.
   */
  private val actionUpdater: JupyterActonUpdater = jupyterActionUpdater.derive {
    addEnabledProvider { action, event ->
      NotebookActionHandler.isNotUnderDebugger(event)
    }
  }
}
