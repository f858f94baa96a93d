/*
 * Editor action that runs the current cell and then adds a code cell below it, by firing two
 * registered actions in turn with one synthetic event and then moving focus. Subclasses can swap
 * the updater through createActionUpdater, while update itself is final.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCodeCellAction
import com.intellij.jupyter.core.jupyter.helper.JupyterActionHelper
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction

/**
 * Executes the selected cell and then inserts a new one below
 */
open class NotebookRunCellInsertBelowAction : EditorAction(NotebookRunCellInsertBelowAction.Handler()), JupyterEditorAction {

  companion object {
    const val ID = "NotebookRunCellInsertBelowAction"
  }

  /**
   * Set during construction by calling the open createActionUpdater, so an override runs before
   * the overriding class's own fields are initialized and must not rely on them.
   */
  private val actionUpdater = createActionUpdater()

  /**
   * Default returns the shared Jupyter updater; override to change when the action is enabled or
   * visible.
   */
  open fun createActionUpdater(): JupyterActonUpdater {
    return getJupyterActionUpdater()
  }


  /**
   * Final, so subclasses change enablement only through createActionUpdater.
   */
  final override fun update(e: AnActionEvent) {
    actionUpdater.update(this, e)
  }

  class Handler : NotebookActionHandler() {

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // One event built from the handler's data context, with place "in-action" and no
      // presentation, is reused for both delegated actions.
      val alsoEvent = AnActionEvent.createEvent(dataContext, null, "in-action", ActionUiKind.NONE, null)
      // Actions are looked up by class simple name, so they must be registered under that ID. Run
      // comes first, then insertion.
      ActionManager.getInstance()
        .getAction(NotebookRunCellAction::class.java.simpleName)
        .actionPerformed(alsoEvent)
      ActionManager.getInstance()
        .getAction(NotebookInsertCodeCellAction::class.java.simpleName)
        .actionPerformed(alsoEvent)
      // Focus changes only after both delegated actions have returned.
      JupyterActionHelper.focusNextCellAfterRun(dataContext)
    }
  }
}
