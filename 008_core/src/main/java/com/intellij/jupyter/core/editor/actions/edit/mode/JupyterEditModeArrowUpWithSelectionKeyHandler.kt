/*
 * Extends the selection one line up through VerticalCaretMoveWithSelection, which stops at the
 * cell's visible top border.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class JupyterEditModeArrowUpWithSelectionKeyHandler(originalHandler: EditorActionHandler?) : JupyterCaretMovement(
  originalHandler, VerticalCaretMoveWithSelection(VerticalDirection.UP)) {
}
