/*
 * Wraps the original Esc handler in JupyterRemoveSecondarySelections before passing it to the base
 * class, and does its own work only when the editor is in edit mode. In that case, performAction
 * switches the editor to command mode through the command-mode helper.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.key.handlers

import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Jupyter ESC key handler.
 * The handler removes the secondary carets and switches the editor to the Command Mode.
 *
 */
internal class JupyterEscKeyHandler(originalHandler: EditorActionHandler?) : JupyterModeEditorActionHandler(JupyterRemoveSecondarySelections(originalHandler), false) {

  override fun performAction(dataContext : DataContext) {
    JupyterCommandModeActionsHelper.setCommandMode(dataContext)
  }

  override fun isJupyterHandlerEnabled(editor: Editor, dataContext: DataContext?): Boolean {
    // Both the base class checks and edit mode are required, so this handler is not enabled while
    // the editor is already in command mode.
    return super.isJupyterHandlerEnabled(editor, dataContext) && editor.getCurrentMode() == NotebookEditorMode.EDIT
  }
}
