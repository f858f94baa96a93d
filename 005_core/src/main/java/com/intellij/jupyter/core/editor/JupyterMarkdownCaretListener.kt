/*
 * Renders a markdown cell when the caret leaves it, provided the setting for that is on. While the
 * search/replace bar is open, the cell the caret enters is switched back to source form instead.
 */
package com.intellij.jupyter.core.editor

import com.intellij.find.SearchReplaceComponent
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.helper.setMarkdownRendered
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCell
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.impl.EditorImpl

class JupyterMarkdownCaretListener(val editor: EditorImpl) : CaretListener {
  override fun caretPositionChanged(caretEvent: CaretEvent) {
    if (!JupyterSettings.getInstance().autoRunMarkdownCellOnFocusLeave) return

    // Caret moves made by actions whose id starts with "Introduce" are ignored.
    if (ActionManagerEx.getInstanceEx().lastPreformedActionId?.startsWith("Introduce") == true) {
      return
    }

    val newInterval = editor.getCell(caretEvent.newPosition.line)

    // Only while the search/replace bar is the header component.
    if (editor.headerComponent is SearchReplaceComponent) {
      NotebookCellInlayManager.get(editor)?.getCell(newInterval)?.let {
        setMarkdownRendered(it, false)
      }
    }
    val oldPosition = caretEvent.oldPosition
    val oldInterval = editor.getCell(oldPosition.line)
    if (oldInterval.type != NotebookCellLines.CellType.MARKDOWN) return

    // Moves within the same cell change nothing.
    if (oldInterval == newInterval) return

    // Folded cells are left as they are.
    if (isMarkdownCellFolded(oldInterval)) return

    NotebookCellInlayManager.get(editor)?.getCell(oldInterval.ordinal)?.let {
      setMarkdownRendered(it, true)
    }
  }

  private fun isMarkdownCellFolded(cell: NotebookCellLines.Interval): Boolean {
    val start = editor.document.getLineStartOffset(cell.lines.first + 1)
    val end = editor.document.getLineEndOffset(cell.lines.last)

    return editor.foldingModel.getFoldRegion(start, end) != null
  }
}
