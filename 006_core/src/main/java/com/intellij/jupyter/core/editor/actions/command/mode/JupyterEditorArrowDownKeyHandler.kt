/*
 * Key handler that pairs the original handler with JupyterSelectCellBelowCommandModeAction and the
 * flag true. It narrows the base class's enabled check so the handler is active only while the
 * editor is in COMMAND mode.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

private class JupyterEditorArrowDownKeyHandler(originalHandler: EditorActionHandler?)
  : JupyterModeEditorActionHandler(originalHandler, JupyterSelectCellBelowCommandModeAction::class.java, true)
{
  override fun isJupyterEditorActionEnabled(editor: Editor, dataContext: DataContext?): Boolean =
    super.isJupyterEditorActionEnabled(editor, dataContext)
    && editor.getCurrentMode() == NotebookEditorMode.COMMAND
}
