package com.intellij.jupyter.core.core.impl.actions.mode.key.handlers

import com.intellij.jupyter.core.jupyter.helper.JupyterActionHelper
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Arrow Down key handler that handles Command Mode mode.
 * The handler is processing by itself without delegating the action to the "arrow down" handler if the editor is in the Command Mode.
 *
 */
class JupyterEditorArrowDownKeyHandler(originalHandler : EditorActionHandler?) : JupyterModeEditorActionHandler(originalHandler, true) {
  /**
   * In command mode, Down moves the cell selection to the next cell instead of moving the caret.
   */
  override fun performAction(dataContext : DataContext) {
    JupyterActionHelper.performSelectCell(dataContext, ActionDestination.DOWN)
  }

  override fun isJupyterHandlerEnabled(editor: Editor, dataContext: DataContext?): Boolean {
    // Outside command mode this handler is disabled, so the arrow key falls through to normal
    // caret movement.
    return super.isJupyterHandlerEnabled(editor, dataContext) && editor.getCurrentMode() == NotebookEditorMode.COMMAND
  }
}
