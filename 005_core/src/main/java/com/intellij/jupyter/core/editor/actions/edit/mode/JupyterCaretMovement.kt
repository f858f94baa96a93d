/*
 * Wraps an editor caret-movement action so that each caret is sent to a notebook-specific handler
 * picked by the editor's current mode, and otherwise to the wrapped handler. doExecute asks
 * getSuitableJupyterHandler for a handler, which returns one only when the registry flag is on and
 * the editor is a Jupyter editor. It picks the edit-mode or command-mode handler. That handler
 * gets the original handler through tryMove.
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

  /**
   * Read on every access, so toggling the registry key takes effect without recreating this
   * handler; the key defaults to true.
   */
  private val isEnabled: Boolean
    get() = Registry.`is`("python.ds.jupyter.custom.movement", true)

  override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
    // Enablement comes from the wrapped handler; with no wrapped handler every caret counts as
    // enabled.
    return originalHandler?.isEnabled(editor, caret, dataContext) ?: true
  }

  override fun doExecute(editor: Editor, caret: Caret, dataContext: DataContext?) {
    if (caret.isValid.not()) return

    val handler = getSuitableJupyterHandler(editor)

    // A mode whose handler was left at the null default falls back to the original handler, as do
    // non-notebook editors.
    if (handler != null) {
      handler.tryMove(editor, caret, dataContext, originalHandler)
    } else originalHandler?.execute(editor, caret, dataContext)
  }

  private fun getSuitableJupyterHandler(editor: Editor): JupyterCaretMoveHandler? {
    if (!isEnabled || !editor.isJupyter) return null

    return when (editor.getCurrentMode()) {
      NotebookEditorMode.EDIT -> editModeHandler
      NotebookEditorMode.COMMAND -> commandModeHandler
    }
  }
}
