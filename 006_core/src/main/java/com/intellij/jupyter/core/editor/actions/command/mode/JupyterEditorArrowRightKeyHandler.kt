/*
 * Key handler that pairs the original handler with JupyterTurnEditModeOnAction and the flag true.
 * It adds a COMMAND-mode requirement on top of the base class's enabled check.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

private class JupyterEditorArrowRightKeyHandler(originalHandler: EditorActionHandler?)
  : JupyterModeEditorActionHandler(originalHandler, JupyterTurnEditModeOnAction::class.java, true)
{
  override fun isJupyterEditorActionEnabled(editor: Editor, dataContext: DataContext?): Boolean =
    super.isJupyterEditorActionEnabled(editor, dataContext)
    && editor.getCurrentMode() == NotebookEditorMode.COMMAND
}
