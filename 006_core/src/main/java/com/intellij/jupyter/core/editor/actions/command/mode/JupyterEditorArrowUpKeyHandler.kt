/*
 * Key handler that pairs the original handler with NotebookSelectCellAboveAction, a notebook
 * action used directly rather than through a command-mode wrapper, and the flag true. It is
 * enabled only when the base check passes and the editor is in COMMAND mode.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.core.impl.actions.select.NotebookSelectCellAboveAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

private class JupyterEditorArrowUpKeyHandler(originalHandler: EditorActionHandler?)
  : JupyterModeEditorActionHandler(originalHandler, NotebookSelectCellAboveAction::class.java, true)
{
  override fun isJupyterEditorActionEnabled(editor: Editor, dataContext: DataContext?): Boolean =
    super.isJupyterEditorActionEnabled(editor, dataContext)
    && editor.getCurrentMode() == NotebookEditorMode.COMMAND
}
