package com.intellij.jupyter.core.core.impl.actions.mode.key.handlers

import com.intellij.jupyter.core.jupyter.helper.JupyterActionHelper
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Arrow Up key handler that handles Command Mode mode.
 * The handler is processing by itself without delegating the action to the "arrow up" handler if the editor is in the Command Mode.
 *
 */
class JupyterEditorArrowUpKeyHandler(originalHandler : EditorActionHandler?) : JupyterModeEditorActionHandler(originalHandler, true) {
  /**
   * In command mode, Up moves the cell selection to the previous cell instead of moving the caret.
   */
  override fun performAction(dataContext : DataContext) {
    JupyterActionHelper.performSelectCell(dataContext, ActionDestination.UP)
  }

  override fun isJupyterHandlerEnabled(editor: Editor, dataContext: DataContext?): Boolean {
    // In edit mode this handler stays out of the way, so Up moves the caret within the cell as
    // usual.
    return super.isJupyterHandlerEnabled(editor, dataContext) && editor.getCurrentMode() == NotebookEditorMode.COMMAND
  }
}
