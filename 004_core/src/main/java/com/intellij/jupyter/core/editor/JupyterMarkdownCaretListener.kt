package com.intellij.jupyter.core.editor

import com.intellij.find.EditorSearchSession
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.helper.setMarkdownRendered
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCell
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.impl.EditorImpl

/**
 * Tracks caret moves between cells (folded markdown cells are not tracked).
 * When the caret moves out of a markdown cell, the cell is returned to "markdown render mode".
 * While a search is active, the cell the caret moves to is switched out of render mode.
 */
class JupyterMarkdownCaretListener(val editor: EditorImpl) : CaretListener {
  override fun caretPositionChanged(event: CaretEvent) {
    // With the setting off, this also disables unrendering during search.
    if (!JupyterSettings.getInstance().autoRunMarkdownCellOnFocusLeave) {
      return
    }

    // Caret moves caused by "Introduce..." actions are ignored.
    val actionManager = ActionManagerEx.getInstanceEx()
    if (actionManager.lastPreformedActionId?.startsWith("Introduce") == true) {
      return
    }

    val newInterval = editor.getCell(event.newPosition.line)
    val hasSearchReplaceComponent = EditorSearchSession.getSearchReplaceComponent(editor) != null
    // This runs before the markdown checks below, so the target cell leaves render mode even if
    // the caret stays in one cell or comes from a code cell.
    if (hasSearchReplaceComponent) {
      val newCell = NotebookCellInlayManager.get(editor)?.getCell(newInterval)
      newCell?.setMarkdownRendered(false)
    }

    val oldInterval = editor.getCell(event.oldPosition.line)
    if (oldInterval.type != CellType.MARKDOWN) {
      return
    }
    // A move inside one markdown cell leaves it as it is.
    if (oldInterval == newInterval) {
      return
    }
    if (isMarkdownCellFolded(oldInterval)) {
      return
    }

    val markdownCell = NotebookCellInlayManager.get(editor)?.getCell(oldInterval.ordinal)
    markdownCell?.setMarkdownRendered(true)
  }

  // Checks whether the cell content after its marker line is folded.
  private fun isMarkdownCellFolded(cell: NotebookCellLines.Interval): Boolean {
    // Content starts one line below the marker, and only a fold covering exactly that range
    // counts.
    val startOffset = editor.document.getLineStartOffset(cell.lines.first + 1)
    val endOffset = editor.document.getLineEndOffset(cell.lines.last)
    return editor.foldingModel.getFoldRegion(startOffset, endOffset) != null
  }
}
