/*
 * Decides whether command-mode notebook actions apply, and switches the editor found in a data
 * context between edit and command modes; both mode setters do nothing when the context yields no
 * editor.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.isCommandModeActionActive
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.openapi.actionSystem.DataContext

object JupyterCommandModeActionsHelper {
  /**
   * Enablement rule shared by the command-mode action subclasses.
   */
  fun isCommandModeActionEnabled(dataContext: DataContext): Boolean = dataContext.isCommandModeActionActive()

  fun setEditMode(dataContext: DataContext) {
    dataContext.getEditor()?.setMode(NotebookEditorMode.EDIT)
  }

  fun setCommandMode(dataContext: DataContext) {
    dataContext.getEditor()?.setMode(NotebookEditorMode.COMMAND)
  }
}
