/*
 * Left-with-selection handler that uses a LEFT JupyterHorizontalCaretMove, passing true, in edit
 * mode. In command mode the original handler runs.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class JupyterEditModeArrowLeftWithSelectionKeyHandler(originalHandler: EditorActionHandler?) :
  JupyterCaretMovement(originalHandler, editModeHandler = JupyterHorizontalCaretMove(HorizontalDirection.LEFT, true))
