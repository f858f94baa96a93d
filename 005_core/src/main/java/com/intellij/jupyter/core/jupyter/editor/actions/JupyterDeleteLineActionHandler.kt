/*
 * Deletes lines in notebook editors that support several carets, and passes other cases to the
 * wrapped default handler. Each caret is paired with the result of getNotFoldedLines, and the
 * pairs go through mergeInterleaved. removeLines then runs once per merged region, from the last
 * region to the first.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.actionSystem.EditorWriteActionHandler
import com.intellij.openapi.editor.actions.EditorActionUtil

private class JupyterDeleteLineActionHandler(private val defaultHandler: EditorActionHandler) : EditorWriteActionHandler() {
  override fun executeWriteAction(editor: Editor, caret: Caret?, dataContext: DataContext?) {
    val wasHandled = runInJupyter(editor)
    if (!wasHandled) {
      defaultHandler.execute(editor, caret, dataContext)
    }
  }

  private fun runInJupyter(editor: Editor): Boolean {
    if (editor.isJupyter && editor.caretModel.supportsMultipleCarets()) {
      // Tags the command with the editor's delete command group id.
      CommandProcessor.getInstance().setCurrentCommandGroupId(EditorActionUtil.DELETE_COMMAND_GROUP)
      val carets = editor.caretModel.allCarets.map {
        it to getNotFoldedLines(editor, it)
      }
      val mergedRegions = mergeInterleaved(carets)
      // Working from the last region to the first keeps removals lower in the document from moving
      // regions above them. This assumes the merged list keeps document order.
      for ((carets, lines) in mergedRegions.asReversed()) {
        removeLines(editor, carets, lines)
      }
      return true
    }

    return false
  }
}
