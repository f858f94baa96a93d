/*
 * Extends a selection vertically within a cell. On an inner line the original handler performs the
 * normal line move. On the border line the caret snaps to the visible cell border with selection.
 * Once at the border, nothing happens.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class VerticalCaretMoveWithSelection(val direction: VerticalDirection) : JupyterCaretMoveHandler {
  override fun tryMove(jupyterEditor: Editor, caret: Caret, dataContext: DataContext?, originalHandler: EditorActionHandler?) {
    if (!jupyterEditor.isAtVisibleCellBorder(caret, direction)) {
      // On the border line, snap to the cell border instead of delegating the line move.
      if (jupyterEditor.isAtVisibleCellBorderLine(caret, direction)) {
        jupyterEditor.moveCaretToVisualCellBorder(caret, direction, true)
      }
      else {
        // A null original handler leaves the caret unmoved.
        if (originalHandler != null) {
          originalHandler.execute(jupyterEditor, caret, dataContext)
        }
      }
    }
  }
}
