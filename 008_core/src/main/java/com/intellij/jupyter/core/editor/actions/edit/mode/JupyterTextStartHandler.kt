package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * In Jupyter, this command focus the first cell of the notebook.
 */
internal class JupyterTextStartHandler(originalHandler: EditorActionHandler?) : JupyterCaretMovement(
  originalHandler, toCellStart, focusFirstCell
)
