/*
 * Runs the whole notebook. update enables the action only for a project with a NotebookPsiFile,
 * and the handler resolves the NotebookEditorRunActionsHandler registered for that file's language
 * and calls runAll with the data context. Unlike the other run actions, it does not go through
 * NotebookCellLinesActionUtil.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.jupyter.core.jupyter.helper.getPsiFile
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile

internal class NotebookRunAllAction : EditorAction(NotebookRunAllAction.Handler()), JupyterEditorAction  {

  override fun update(event: AnActionEvent) {
    val project = event.project
    event.presentation.isEnabled = project != null && event.getPsiFile() is NotebookPsiFile
    // In the project view popup a disabled entry is hidden rather than greyed out, so the menu
    // lists it only for notebook files; elsewhere it stays visible but disabled.
    if (event.place == ActionPlaces.PROJECT_VIEW_POPUP) {
      event.presentation.isVisible = event.presentation.isEnabled
    }
  }

  class Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // Either lookup failing, no notebook PSI file or no handler for its language, ends the
      // handler silently without running anything.
      val file = dataContext.getPsiFile() as? NotebookPsiFile ?: return
      val actionsHandler = NotebookEditorRunActionsHandler.forLanguage(file.language) ?: return
      actionsHandler.runAll(dataContext)
    }
  }

  companion object {
    const val ID = "NotebookRunAllAction"
  }
}
