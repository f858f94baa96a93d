/*
 * Editor extensions used by notebook cell actions: scrolling to the start of a line, deleting
 * cells while moving the cell selection off them, and running code with the editor's caret
 * position keeping turned off.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NotebookCellLinesEditorUtils {
  fun Editor.scrollTo(targetLine: Int, scrollType: ScrollType) {
    scrollingModel.scrollTo(LogicalPosition(targetLine, 0), scrollType)
  }

  fun Editor.removeCells(removedCells: List<NotebookCellLines.Interval>) {
    val cellSelectionModel = getCellSelectionModel(this)
    if (cellSelectionModel != null) {
      val newPrimaryCell = NotebookCellLinesActionUtil.findNewPrimaryCell(
        removedCells.toSet(),
        cellSelectionModel,
        NotebookCellLines.get(this)
      )
      // The new primary cell is picked from the current cell lines before the text is deleted,
      // while the ordinals of the removed intervals still match those lines.
      cellSelectionModel.selectSingleCell(newPrimaryCell)
    }
    NotebookCellLinesDocumentUtils.removeCells(document, removedCells, NotebookIntervalPointerFactory.getOrNull(this))
  }

  inline fun <T> Editor.withIgnoreStandardEditorPositionKeeper(body: () -> T): T {
    val prevState = getUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING)
    putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, true)
    try {
      return body()
    }
    finally {
      // Restoring the earlier value, rather than clearing it, keeps an outer call's setting intact
      // when calls are nested, and finally restores it even if body throws.
      putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, prevState)
    }
  }
}
