/*
 * A caret-move handler that does not move the caret. Instead it asks JupyterActionHelper to focus
 * the first or last cell, as set by the destination given at construction. Without a data context
 * it does nothing.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.JupyterActionHelper
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class FocusFirstOrLastCell(val destination: ActionDestination) : JupyterCaretMoveHandler {
  override fun tryMove(jupyterEditor: Editor, caret: Caret, dataContext: DataContext?, originalHandler: EditorActionHandler?) {
    if (dataContext != null) {
      JupyterActionHelper.focusFirstOrLastCell(dataContext, destination)
    }
  }
}
