/*
 * Sends the down arrow to the select-cell-below action while in command mode, taking priority over
 * the original handler. In any other mode, the base class falls back to the original caret
 * movement.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.editor.actions.command.mode.JupyterSelectCellBelowCommandModeAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Handles down arrow key if the notebook command mode is active.
 */
internal class JupyterEditorArrowDownKeyHandler(originalHandler: EditorActionHandler?) : JupyterModeEditorActionHandler(
  originalHandler,
  JupyterSelectCellBelowCommandModeAction::class.java,
  true,
) {
  /**
   * The base check alone would also pass in edit mode. When this returns false, doExecute runs the
   * original handler instead.
   */
  override fun isJupyterEditorActionEnabled(editor: Editor, dataContext: DataContext?): Boolean {
    return super.isJupyterEditorActionEnabled(editor, dataContext) && getCurrentMode(editor) == NotebookEditorMode.COMMAND
  }
}
