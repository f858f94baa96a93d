/*
 * Sends the right arrow to the action that turns edit mode on, but only in command mode. That
 * action wins over the original handler, which still runs in edit mode.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.core.impl.actions.mode.actions.JupyterTurnEditModeOnAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Handles right arrow key if the notebook command mode is active.
 */
internal class JupyterEditorArrowRightKeyHandler(originalHandler: EditorActionHandler?) : JupyterModeEditorActionHandler(
  originalHandler,
  JupyterTurnEditModeOnAction::class.java,
  true,
) {
  /**
   * In EDIT mode this returns false. The key then reaches the original handler and moves the caret
   * normally.
   */
  override fun isJupyterEditorActionEnabled(editor: Editor, dataContext: DataContext?): Boolean {
    return super.isJupyterEditorActionEnabled(editor, dataContext) && getCurrentMode(editor) == NotebookEditorMode.COMMAND
  }
}
