/*
 * Moves a caret straight to the visible top or bottom border of its cell, optionally extending the
 * selection. It never calls the original handler.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class MoveCaretToCellStartOrEnd(val direction: VerticalDirection, val withSelection: Boolean) : JupyterCaretMoveHandler {
  override fun tryMove(jupyterEditor: Editor, caret: Caret, dataContext: DataContext?, originalHandler: EditorActionHandler?) {
    // A caret already on the border in this direction is left alone, so a repeated press does
    // nothing.
    if (!jupyterEditor.isAtVisibleCellBorder(caret, direction)) {
      jupyterEditor.moveCaretToVisualCellBorder(caret, direction, withSelection)
    }
  }
}
