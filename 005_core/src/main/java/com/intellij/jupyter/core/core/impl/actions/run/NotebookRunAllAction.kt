/*
 * Editor action that runs the whole notebook by delegating to the NotebookEditorRunActionsHandler
 * registered for the language of the current notebook PSI file. Its updater extends the shared
 * Jupyter updater with an extra condition, and in the project view popup a disabled entry is also
 * hidden.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.jupyter.helper.getPsiFile
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile

/**
 * Runs all cells of the notebook.
 */
internal class NotebookRunAllAction : EditorAction(NotebookRunAllAction.Handler()), JupyterEditorAction {

  companion object {
    const val ID = "NotebookRunAllAction"
  }

  /**
   * derive keeps the shared Jupyter rules and adds a provider that requires a project and a
   * NotebookPsiFile in the event.
   */
  private val actionUpdater = getJupyterActionUpdater().derive {
    addEnabledAndVisibleProvider { _, event ->
      event.project != null && event.getPsiFile() is NotebookPsiFile
    }
  }

  override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event) {
      // Only in the project view popup does visibility follow enablement, so a disabled entry
      // disappears there; elsewhere the updater's visibility is kept.
      if (event.place == ActionPlaces.PROJECT_VIEW_POPUP) {
        event.presentation.isVisible = event.presentation.isEnabled
      }
    }
  }

  class Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // A file that is not a NotebookPsiFile ends the action silently, before any handler lookup.
      val file = dataContext.getPsiFile() as? NotebookPsiFile ?: return
      // No handler registered for the file's language also ends the action without running
      // anything.
      val handler = NotebookEditorRunActionsHandler.forLanguage(file.language) ?: return
      handler.runAll(dataContext)
    }
  }
}
