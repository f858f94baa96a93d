/*
 * Backspace handler that wraps the original handler and blocks it in a notebook editor that is not
 * in EDIT mode. Outside a notebook editor it always defers to the original handler. Both the
 * enabled check and execution go through backspaceShouldWork, so a blocked press neither counts as
 * enabled nor runs.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.jupyter.helper.getContextComponent
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

private class JupyterEditorBackSpaceKeyHandler(private val originalHandler: EditorActionHandler?)
  : EditorActionHandler(), ActionRemoteBehaviorSpecification.Frontend
{
  override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
    // A null original handler makes the handler disabled in every mode.
    return backspaceShouldWork(editor, dataContext) && originalHandler?.isEnabled(editor, caret, dataContext) ?: false
  }

  private fun backspaceShouldWork(editor: Editor, dataContext: DataContext): Boolean {
    return !isNotebookEditor(dataContext) || editor.getCurrentMode() == NotebookEditorMode.EDIT
  }

  private fun isNotebookEditor(dataContext: DataContext): Boolean {
    val editor = dataContext.getJupyterEditor() ?: return false
    // The editor counts as a notebook editor only when the focused context component is that
    // Jupyter editor's content component; any other component lets backspace pass through.
    return dataContext.getContextComponent() == editor.contentComponent
  }

  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    // When backspace is blocked, the key press is consumed and nothing happens.
    if (backspaceShouldWork(editor, dataContext)) {
      originalHandler?.execute(editor, caret, dataContext)
    }
  }
}
