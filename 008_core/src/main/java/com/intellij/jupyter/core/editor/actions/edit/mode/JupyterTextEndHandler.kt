package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * In Jupyter, this command focus the last cell of the notebook.
 */
internal class JupyterTextEndHandler(originalHandler: EditorActionHandler?) : JupyterCaretMovement(
  originalHandler, toCellEnd, focusLastCell
)
