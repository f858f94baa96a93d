/*
 * Holds single shared instances of the cell-border movers and first/last-cell focusers that the
 * edit-mode handlers pass to JupyterCaretMovement.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.jupyter.core.jupyter.actions.ActionDestination

/**
 * UP targets the cell start and DOWN the cell end. False means the move does not select.
 */
internal val toCellStart = MoveCaretToCellStartOrEnd(VerticalDirection.UP, false)
internal val toCellEnd = MoveCaretToCellStartOrEnd(VerticalDirection.DOWN, false)

/**
 * These are paired with toCellStart and toCellEnd in the text start and end handlers.
 */
internal val focusFirstCell = FocusFirstOrLastCell(ActionDestination.UP)
internal val focusLastCell = FocusFirstOrLastCell(ActionDestination.DOWN)

/**
 * These are the same border moves but extend the selection, for the WithSelection handlers.
 */
internal val toCellStartWithSelection = MoveCaretToCellStartOrEnd(VerticalDirection.UP, true)
internal val toCellEndWithSelection = MoveCaretToCellStartOrEnd(VerticalDirection.DOWN, true)
