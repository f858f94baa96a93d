/*
 * Strategy called by JupyterCaretMovement for one caret. It gets the platform's original handler
 * and decides itself whether to call it.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

interface JupyterCaretMoveHandler {
  fun tryMove(jupyterEditor: Editor, caret: Caret, dataContext: DataContext?, originalHandler: EditorActionHandler?)
}
