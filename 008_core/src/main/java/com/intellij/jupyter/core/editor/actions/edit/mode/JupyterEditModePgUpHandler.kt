package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Uses toCellStart, so the caret jumps to its cell's visible top border without selecting.
 */
internal class JupyterEditModePgUpHandler(originalHandler: EditorActionHandler?) : JupyterCaretMovement(
  originalHandler, toCellStart
)
