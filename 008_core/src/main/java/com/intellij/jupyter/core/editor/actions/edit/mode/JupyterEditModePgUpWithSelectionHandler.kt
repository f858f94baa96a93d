package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Uses toCellStartWithSelection to extend the selection to the cell's visible top border, and also
 * passes DontMoveJupyterCarets.
 */
internal class JupyterEditModePgUpWithSelectionHandler(originalHandler: EditorActionHandler?) :
  JupyterCaretMovement(originalHandler, toCellStartWithSelection, DontMoveJupyterCarets)
