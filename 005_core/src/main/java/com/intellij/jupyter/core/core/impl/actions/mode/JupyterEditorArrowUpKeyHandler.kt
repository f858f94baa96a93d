/*
 * Sends the up arrow to the select-cell-above action while command mode is on. The original
 * handler runs whenever the mode is not COMMAND.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.core.impl.actions.select.NotebookSelectCellAboveAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Handles up arrow key if the notebook command mode is active.
 */
internal class JupyterEditorArrowUpKeyHandler(originalHandler: EditorActionHandler?) : JupyterModeEditorActionHandler(
  originalHandler,
  NotebookSelectCellAboveAction::class.java,
  true,
) {
  /**
   * Without the COMMAND check, the up arrow in edit mode could select cells whenever that action's
   * own update enables it.
   */
  override fun isJupyterEditorActionEnabled(editor: Editor, dataContext: DataContext?): Boolean {
    return super.isJupyterEditorActionEnabled(editor, dataContext) && getCurrentMode(editor) == NotebookEditorMode.COMMAND
  }
}
