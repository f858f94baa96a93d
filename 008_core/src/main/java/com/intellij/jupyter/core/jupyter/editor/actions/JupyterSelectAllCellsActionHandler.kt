/*
 * Handles Select All by trying to select every notebook cell first and running the default handler
 * only when that attempt does not apply.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class JupyterSelectAllCellsActionHandler(private val defaultHandler: EditorActionHandler)
  : EditorActionHandler() {
  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
    val wasHandled = selectAllCellsInCommandMode(editor)
    // The attempt is declined outside command mode, in an uninitialized editor, or when there is
    // no cell selection model. In those cases ordinary text selection runs.
    if (!wasHandled) {
      defaultHandler.execute(editor, caret, dataContext)
    }
  }
}
