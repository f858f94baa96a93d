/*
 * Left-arrow handler that uses a LEFT JupyterHorizontalCaretMove, passing false, in edit mode. In
 * command mode the original handler runs.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class JupyterEditModeArrowLeftKeyHandler(originalHandler: EditorActionHandler?) :
  JupyterCaretMovement(originalHandler, editModeHandler = JupyterHorizontalCaretMove(HorizontalDirection.LEFT, false))
