/*
 * Down-with-selection key handler. In edit mode it uses a downward VerticalCaretMoveWithSelection;
 * in command mode the original handler runs.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class JupyterEditModeArrowDownWithSelectionKeyHandler(originalHandler: EditorActionHandler?) :
  JupyterCaretMovement(originalHandler = originalHandler, editModeHandler = VerticalCaretMoveWithSelection(VerticalDirection.DOWN))
