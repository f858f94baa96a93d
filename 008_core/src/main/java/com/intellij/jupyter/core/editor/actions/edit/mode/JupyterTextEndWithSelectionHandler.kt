package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Uses toCellEndWithSelection to extend the selection to the cell's visible bottom border, and
 * also passes DontMoveJupyterCarets.
 */
internal class JupyterTextEndWithSelectionHandler(originalHandler: EditorActionHandler?) :
  JupyterCaretMovement(originalHandler, toCellEndWithSelection, DontMoveJupyterCarets)
