/*
 * Replaces Select All in notebook editors. It first tries to select every cell in command mode. If
 * that is not possible, it selects the whole document text.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.ide.IdeBundle
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class JupyterSelectAllCellsActionHandler : EditorActionHandler() {
  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    val selectionSucceeded = selectAllCellsInCommandMode(editor)
    if (!selectionSucceeded) {
      // The fallback runs inside a command named like the platform's Select All, so it is recorded
      // as a normal editor command.
      CommandProcessor.getInstance().executeCommand(
        dataContext.getData(CommonDataKeys.PROJECT),
        { editor.selectionModel.setSelection(0, editor.document.textLength) },
        IdeBundle.message("command.select.all"),
        null
      )
    }
  }
}
