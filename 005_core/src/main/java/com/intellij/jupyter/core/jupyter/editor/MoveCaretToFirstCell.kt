/*
 * Puts the primary caret at the start of the first cell's content. It returns silently if the
 * editor is no longer valid, has no cell intervals, or has no cells.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.notebooks.visualization.getContentRange
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.openapi.application.writeIntentReadAction

internal class MoveCaretToFirstCell(private val textEditor: JupyterFileEditor) {

  suspend fun moveCaret() {
    if (!textEditor.isValid) return

    val editor = textEditor.editor
    val cells = JupyterHelper.getCellIntervals(editor) ?: return
    val cell = cells.getOrNull(0) ?: return
    val offset = cell.getContentRange(editor).startOffset

    // The caret is moved inside a write-intent read action, while the offset is computed before
    // it.
    writeIntentReadAction {
      editor.caretModel.primaryCaret.moveToOffset(offset)
    }
  }
}
