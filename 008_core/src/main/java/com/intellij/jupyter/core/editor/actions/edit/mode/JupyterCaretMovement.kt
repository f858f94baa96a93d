/*
 * Wraps a platform caret action so that, for each valid caret in a Jupyter editor, a handler
 * chosen by the current notebook mode runs instead of the original. The choice is made on every
 * execution. The original handler runs when the registry flag is off, when the editor is not
 * Jupyter, or when no handler is given for the current mode. Otherwise the chosen handler receives
 * the original and may delegate to it.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.util.registry.Registry

open class JupyterCaretMovement(
  private val originalHandler: EditorActionHandler?,
  val editModeHandler: JupyterCaretMoveHandler? = null,
  val commandModeHandler: JupyterCaretMoveHandler? = null,
) : EditorActionHandler.ForEachCaret() {
  private val isEnabled get() = Registry.`is`("python.ds.jupyter.custom.movement", true)

  /**
   * Enabled state mirrors the original handler; with none wrapped, the action is always enabled.
   */
  override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
    return originalHandler == null || originalHandler.isEnabled(editor, caret, dataContext)
  }

  override fun doExecute(editor: Editor, caret: Caret, dataContext: DataContext?) {
    if (!caret.isValid) return

    val handler = getSuitableJupyterHandler(editor)
    if (handler != null) {
      handler.tryMove(editor, caret, dataContext, originalHandler)
    }
    else {
      originalHandler?.execute(editor, caret, dataContext)
    }
  }

  private fun getSuitableJupyterHandler(editor: Editor): JupyterCaretMoveHandler? {
    if (!isEnabled || !editor.isJupyter) {
      return null
    }

    return when (getCurrentMode(editor)) {
      NotebookEditorMode.EDIT -> editModeHandler
      NotebookEditorMode.COMMAND -> commandModeHandler
    }
  }
}
