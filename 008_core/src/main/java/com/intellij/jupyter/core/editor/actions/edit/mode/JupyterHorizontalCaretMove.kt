/*
 * Keeps horizontal caret moves inside a cell. tryMove runs the platform's original handler only
 * when canMove allows it. canMove blocks a move whose caret already sits on the visible cell
 * border in that direction.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class JupyterHorizontalCaretMove(val direction: HorizontalDirection, val withSelection: Boolean) : JupyterCaretMoveHandler {
  private fun canMove(jupyterEditor: Editor, caret: Caret): Boolean {
    // a plain move with an existing selection only collapses it, so it is always allowed
    if (!withSelection && caret.hasSelection()) return true
    // Otherwise a caret already on the border in this direction is blocked, so a RIGHT move at the
    // right border is dropped.
    return !jupyterEditor.isAtVisibleCellBorder(caret, direction)
  }

  override fun tryMove(jupyterEditor: Editor, caret: Caret, dataContext: DataContext?, originalHandler: EditorActionHandler?) {
    // With a null original handler there is nothing to delegate to, so the caret stays put.
    if (canMove(jupyterEditor, caret) && originalHandler != null) {
      originalHandler.execute(jupyterEditor, caret, dataContext)
    }
  }
}
