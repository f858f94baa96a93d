/*
 * Editor action that runs the cells above the caret's cell, shown with the Execute icon overlaid
 * by AllIcons.Chooser.Top. Enabled and visible state comes from the shared Jupyter updater, and
 * execution hands the data context to NotebookCellLinesActionUtil.withRunActionsHandler with the
 * run-above closure.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction

/**
 * Executes all cells above the current one
 */
internal class NotebookRunAllAboveAction : EditorAction(NotebookRunAllAboveAction.Handler()), JupyterEditorAction {

  companion object {
    const val ID = "NotebookRunAllAboveAction"
  }

  private val actionUpdater = getJupyterActionUpdater()
  /**
   * Built once per action instance; RunIconsUtils scales the overlay and offsets it onto the run
   * icon.
   */
  private val specialIcon = RunIconsUtils.createRunCellsLayeredIcon(AllIcons.Chooser.Top)

  init {
    templatePresentation.icon = specialIcon
  }

  override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event)
  }

  class Handler : NotebookActionHandler() {

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // Caret and editor are unused here; the closure works only from what the data context
      // provides.
      NotebookCellLinesActionUtil.withRunActionsHandler(dataContext, NotebookRunAllAboveActionHandlerDoExecuteClosure)
    }
  }
}
