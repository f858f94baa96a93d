/*
 * Runs the whole notebook from the editor or from the project view popup. The handler resolves the
 * PSI file from the data context, finds the NotebookEditorRunActionsHandler registered for that
 * file's language, and calls runAll. It does nothing if the file is not a notebook or if no
 * handler exists. The updater shows and enables the action only for notebook files within a
 * project and disables it under the debugger. In the project view popup it also hides the action
 * whenever it is disabled.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.jupyter.helper.getPsiFile
import com.intellij.jupyter.core.jupyter.helper.psiFile
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile

internal class NotebookRunAllAction : EditorAction(Handler()), JupyterEditorAction {

  // Skip `super.update` and use `this.actionUpdater` instead
  override fun update(event: AnActionEvent) = actionUpdater.update(this, event) {
    // In the project view popup the expected result is `isEnabled == isVisible`.
    if (event.place == ActionPlaces.PROJECT_VIEW_POPUP) {
      event.presentation.isVisible = event.presentation.isEnabled
    }
  }

  class Handler : NotebookActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      // Both early returns make the action a silent no-op, for example when invoked on a
      // non-notebook file.
      val file = dataContext.getPsiFile() as? NotebookPsiFile ?: return
      val actionsHandler = NotebookEditorRunActionsHandler.forLanguage(file.language) ?: return
      actionsHandler.runAll(dataContext)
    }
  }

  private val actionUpdater = jupyterActionUpdater
    .derive {
      addEnabledAndVisibleProvider { _, event ->
        val project = event.project ?: return@addEnabledAndVisibleProvider false
        val notebookFile = event.psiFile

        notebookFile is NotebookPsiFile
      }
      addEnabledProvider { _, event -> NotebookActionHandler.isNotUnderDebugger(event) }
    }

  companion object {
    const val ID = "NotebookRunAllAction"
  }
}
