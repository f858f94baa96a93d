/*
 * Editor action that runs the cells below the current position, shown with the Execute icon
 * overlaid by AllIcons.Chooser.Bottom. It mirrors the run-above action: the shared Jupyter updater
 * decides state, and doExecute passes the data context to
 * NotebookCellLinesActionUtil.withRunActionsHandler with the run-below closure.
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
 * Executes all cells below the current position
 */
internal class NotebookRunAllBelowAction : EditorAction(NotebookRunAllBelowAction.Handler()), JupyterEditorAction {

  companion object {
    const val ID = "NotebookRunAllBelowAction"
  }

  private val actionUpdater = getJupyterActionUpdater()
  /**
   * Created once per action instance and set as the template icon in init.
   */
  private val specialIcon = RunIconsUtils.createRunCellsLayeredIcon(AllIcons.Chooser.Bottom)

  init {
    templatePresentation.icon = specialIcon
  }

  override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event)
  }

  class Handler : NotebookActionHandler() {

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // Only the data context reaches the closure; the editor and caret arguments are ignored.
      NotebookCellLinesActionUtil.withRunActionsHandler(dataContext, NotebookRunAllBelowActionHandlerDoExecuteClosure)
    }
  }
}
