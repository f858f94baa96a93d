/*
 * Selects the content of the currently selected notebook cell. An immediately repeated invocation
 * runs the platform select-all action instead. The instance method delegates to a public companion
 * function that needs only the event.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.getContentRange
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.impl.EditorLastActionTracker

class JupyterSelectSourceAction private constructor() : JupyterEditorActionBase() {

  override fun actionPerformed(e: AnActionEvent) {
    Companion.actionPerformed(e)
  }

  companion object {
    private const val SELECT_ALL_ACTION_ID: String = "\$SelectAll"

    fun actionPerformed(e: AnActionEvent) {
      val lastAction = EditorLastActionTracker.getInstance().lastActionId
      // A repeated invocation widens the selection from the cell to the whole editor
      if (lastAction == JupyterSelectSourceAction::class.simpleName) {
        val selectAll = ActionManager.getInstance().getAction(SELECT_ALL_ACTION_ID)
        // checkNotNull throws IllegalStateException if the execution call returns null.
        checkNotNull(ActionManager.getInstance().tryToExecute(selectAll, e.inputEvent, e.dataContext.getJupyterEditor()?.component, e.place, true))
        return
      }

      val editor = e.dataContext.getJupyterEditor() ?: return
      // Nothing happens when the data context holds no selected cell interval.
      val selectedCell = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return
      val cellSelectionRange = selectedCell.getContentRange(editor)

      // The selection change runs as a command named after the action's presentation text.
      CommandProcessor.getInstance().executeCommand(e.project, {
        editor.selectionModel.setSelection(cellSelectionRange.startOffset, cellSelectionRange.endOffset)
      }, e.presentation.text, null)
    }
  }
}
