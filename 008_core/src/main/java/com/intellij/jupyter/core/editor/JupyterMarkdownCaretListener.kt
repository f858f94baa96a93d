/*
 * Marks a markdown cell as rendered once the caret leaves it, but only while the
 * auto-run-on-focus-leave setting is on. Caret moves that follow actions whose id starts with
 * Introduce are ignored. The old cell gets the flag only when it is markdown, differs from the new
 * cell and is not folded.
 */
package com.intellij.jupyter.core.editor

import com.intellij.find.SearchReplaceComponent
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.jupyter.helper.markdownRendered
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCell
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.impl.EditorImpl

class JupyterMarkdownCaretListener(val editor: EditorImpl) : CaretListener {
  override fun caretPositionChanged(event: CaretEvent) {
    if (!JupyterDSSettings.getInstance().autoRunMarkdownCellOnFocusLeave) return
    val lastPreformedActionId = ActionManagerEx.getInstanceEx().lastPreformedActionId
    // Caret moves caused by "Introduce..." actions are ignored
    if (lastPreformedActionId?.startsWith("Introduce") == true) return
    val newInterval = getCell(editor, event.newPosition.line)
    // While the search/replace bar is the editor header, the cell the caret enters is marked
    // unrendered.
    if (editor.headerComponent is SearchReplaceComponent) {
      NotebookCellInlayManager.get(editor)?.getCell(newInterval)?.markdownRendered = false
    }
    val oldInterval = getCell(editor, event.oldPosition.line)
    if (oldInterval.type != NotebookCellLines.CellType.MARKDOWN) return
    if (oldInterval == newInterval) return
    if (isMarkdownCellFolded(oldInterval)) return
    NotebookCellInlayManager.get(editor)?.getCell(oldInterval.ordinal)?.markdownRendered = true
  }

  private fun isMarkdownCellFolded(cell: NotebookCellLines.Interval): Boolean {
    // A fold only counts if it spans exactly from the start of the cell's second line to the end
    // of its last line.
    val firstLineStartOffset = editor.document.getLineStartOffset(cell.lines.first() + 1)
    val lastLineEndOffset = editor.document.getLineEndOffset(cell.lines.last())
    return editor.foldingModel.getFoldRegion(firstLineStartOffset, lastLineEndOffset) != null
  }

}
