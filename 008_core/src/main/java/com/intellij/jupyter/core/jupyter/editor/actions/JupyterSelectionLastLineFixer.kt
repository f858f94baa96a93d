/*
 * Wraps an editor action handler: in Jupyter editors each caret's selection is first replaced by
 * JupyterCutHandler.improvedSelection, then the wrapped handler runs with the same caret and
 * context. In other editors the handler runs with selections untouched.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.actionSystem.EditorWriteActionHandler

private class JupyterSelectionLastLineFixer(private val defaultHandler: EditorActionHandler) : EditorWriteActionHandler() {
  override fun executeWriteAction(editor: Editor, caret: Caret?, dataContext: DataContext?) {
    if (editor.isJupyter) {
      // A null caret means the action covers all carets, so each one is adjusted before the single
      // delegated call.
      if (caret != null) {
        modifySelectionsIfNecessary(caret, editor)
      }
      else {
        for (eachCaret in editor.caretModel.allCarets) {
          modifySelectionsIfNecessary(eachCaret, editor)
        }
      }
    }
    defaultHandler.execute(editor, caret, dataContext)
  }

  private fun modifySelectionsIfNecessary(caret: Caret, editor: Editor) {
    if (caret.hasSelection()) {
      val selectionStart = caret.selectionStart
      val selectionEnd = caret.selectionEnd
      val improvedSelection = JupyterCutHandler.improvedSelection(editor, selectionStart, selectionEnd)
      // Resets the selection only when either end actually moved.
      if (improvedSelection.startOffset != selectionStart || improvedSelection.endOffset != selectionEnd) {
        caret.setSelection(improvedSelection.startOffset, improvedSelection.endOffset)
      }
    }
  }
}
