/*
 * Extends the selection one step right through JupyterHorizontalCaretMove, which drops the move at
 * a visible cell border.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class JupyterEditModeArrowRightWithSelectionKeyHandler(originalHandler: EditorActionHandler?) :
  JupyterCaretMovement(originalHandler, JupyterHorizontalCaretMove(HorizontalDirection.RIGHT, true))
