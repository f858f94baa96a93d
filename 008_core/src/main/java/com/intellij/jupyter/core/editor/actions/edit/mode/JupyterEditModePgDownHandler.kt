package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Uses toCellEnd, so the caret jumps to its cell's visible bottom border without selecting.
 */
internal class JupyterEditModePgDownHandler(originalHandler: EditorActionHandler?) : JupyterCaretMovement(
  originalHandler, toCellEnd
)
