/*
 * Cuts text in notebook editors that support several carets; in other editors, or when empty
 * selections should not be copied, it falls back to the wrapped default handler. If no caret has a
 * selection, it first selects each caret's whole line. It then copies through the standard copy
 * handler and merges selections that touch. Next it adjusts each range that ends at a cell
 * boundary with improvedSelection. Finally it deletes the ranges from last to first, so that no
 * deletion moves a range still to be processed.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.visualization.getCell
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.intellij.openapi.editor.actionSystem.EditorWriteActionHandler
import com.intellij.openapi.editor.actions.CopyAction
import com.intellij.openapi.util.TextRange
import com.intellij.util.SmartList

class JupyterCutHandler(private val defaultHandler: EditorActionHandler) : EditorWriteActionHandler() {
  override fun executeWriteAction(editor: Editor, caret: Caret?, dataContext: DataContext?) {
    // A false result means the notebook path did not apply, so the default handler runs.
    val success = runInJupyter(editor, dataContext)
    if (!success) {
      defaultHandler.execute(editor, caret, dataContext)
    }
  }

  private fun runInJupyter(editor: Editor, dataContext: DataContext?): Boolean {
    if (editor.isJupyter && editor.caretModel.supportsMultipleCarets()) {
      val hasAnySelection = editor.selectionModel.hasSelection(true)
      if (!hasAnySelection && CopyAction.isSkipCopyPasteForEmptySelection()) {
        return false
      }
      if (!hasAnySelection) {
        editor.caretModel.allCarets.forEach { it.selectLineAtCaret() }
      }
      val document = editor.document
      val initialSelections = editor.caretModel.allCarets.mapNotNull {
        if (it.hasSelection()) it to TextRange(it.selectionStart, it.selectionEnd) else null
      }
      // The copy runs while the original selections are still intact. As a result, the clipboard
      // gets the unadjusted text even when the deleted range is shifted.
      EditorActionManager.getInstance().getActionHandler(IdeActions.ACTION_EDITOR_COPY).execute(editor, null, dataContext)
      val selections = mergeSelections(initialSelections).map {
        it.first to improvedSelection(editor, it.second.startOffset, it.second.endOffset)
      }
      editor.caretModel.runBatchCaretOperation {
        // Reversing the list deletes later ranges first, so the offsets of earlier ranges stay
        // valid. This relies on allCarets being in document order.
        for ((carets, range) in selections.reversed()) {
          for (caret in carets) {
            caret.moveToOffset(range.startOffset)
            caret.removeSelection()
          }
          document.deleteString(range.startOffset, range.endOffset)
        }
      }
      editor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)
      return true
    }
    else return false
  }

  /**
   * Joins neighbouring selections when one ends exactly where the next starts, and gathers their
   * carets together. For example, [0,5) and [5,9) become [0,9) with both carets. Only selections
   * that are adjacent in input order are compared.
   */
  private fun mergeSelections(selections: List<Pair<Caret, TextRange>>): List<Pair<List<Caret>, TextRange>> {
    val mergedSelections = SmartList<Pair<SmartList<Caret>, TextRange>>()
    for ((caret, selection) in selections) {
      val last = mergedSelections.removeLastOrNull()
      if (last == null) {
        mergedSelections.add(SmartList(caret) to selection)
      }
      else {
        if (last.second.endOffset == selection.startOffset) {
          last.first.add(caret)
          mergedSelections.add(last.first to TextRange(last.second.startOffset, selection.endOffset))
        }
        else {
          mergedSelections.add(last)
          mergedSelections.add(SmartList(caret) to selection)
        }
      }
    }
    return mergedSelections
  }

  companion object {
    internal fun improvedSelection(editor: Editor, selectionStart: Int, selectionEnd: Int): TextRange {
      if (selectionStart == selectionEnd) {
        return TextRange(selectionStart, selectionEnd)
      }
      val document = editor.document
      val selectionStartLine = document.getLineNumber(selectionStart)
      val selectionEndLine = document.getLineNumber(selectionEnd)
      val cell = editor.getCell(selectionStartLine)
      if (selectionEndLine == cell.lines.last + 1 && selectionEnd == document.getLineStartOffset(selectionEndLine)) {
        return if (selectionStartLine > cell.firstContentLine && document.getLineStartOffset(selectionStartLine) == selectionStart) {
          TextRange(selectionStart - 1, selectionEnd - 1)
        }
        else if (selectionStartLine == cell.lines.first) {
          TextRange(selectionStart, selectionEnd)
        }
        else {
          TextRange(selectionStart, selectionEnd - 1)
        }

      }
      else return TextRange(selectionStart, selectionEnd)
    }
  }
}
