/*
 * Editor-level helpers for notebook cell actions: scrolling to a line, removing cells while
 * keeping the cell selection on a surviving cell, resolving the backed notebook file of an editor
 * and running code with caret position keeping turned off. removeCells first picks and selects a
 * new primary cell, then hands the deletion to the document-level removeCells, which removes the
 * cells last to first.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil.findNewPrimaryCell
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils.removeCells
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl

object NotebookCellLinesEditorUtils {

  fun Editor.scrollTo(
    targetLine: Int,
    scrollType: ScrollType
  ) {
    scrollingModel.scrollTo(LogicalPosition(targetLine, 0), scrollType)
  }

  /**
   * If the editor has no cell selection model, the cells are only deleted; otherwise the new
   * primary cell is chosen and selected before the text changes, while cellLines still lists the
   * removed cells.
   */
  fun Editor.removeCells(removedCells: List<NotebookCellLines.Interval>) {
    val selectionModel = getCellSelectionModel()
    if (selectionModel == null) {
      document.removeCells(removedCells, NotebookIntervalPointerFactory.getOrNull(this))
      return
    }

    val cellLines = NotebookCellLines.get(this)
    val newPrimary = NotebookCellLinesActionUtil.findNewPrimaryCell(removedCells.toSet(), selectionModel, cellLines)
    selectionModel.selectSingleCell(newPrimary)
    document.removeCells(removedCells, NotebookIntervalPointerFactory.getOrNull(this))
  }

  /**
   * Null when the editor has no virtual file or when takeIfBacked yields null for it.
   */
  val EditorImpl.notebookVirtualFile: BackedNotebookVirtualFile?
    get() = virtualFile?.let(BackedNotebookVirtualFile::takeIfBacked)

  /**
   * The previous flag value, null included, is put back in finally, so the flag is restored even
   * if body throws, and nested calls leave the outer state as it was.
   */
  inline fun <T> Editor.withIgnoreStandardEditorPositionKeeper(body: () -> T): T {
    val prevState = getUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING)
    putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, true)
    try {
      return body()
    }
    finally {
      putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, prevState)
    }
  }

}
