/*
 * A caret-move handler whose move does nothing. When it is chosen for a mode, the key neither
 * moves the caret nor runs the original handler.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

// Disables the default caret movement
internal object DontMoveJupyterCarets : JupyterCaretMoveHandler {
  override fun tryMove(jupyterEditor: Editor, caret: Caret, dataContext: DataContext?, originalHandler: EditorActionHandler?) {
    // Do nothing
  }
}
