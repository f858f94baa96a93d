/*
 * Builds the text of percent-format notebook cells. Pasted text is kept as is when the first
 * copied interval has a top marker line, or when the text already starts with a header. Otherwise
 * a header for that interval's cell type is prepended. A header is "#%%" plus an optional type or
 * custom suffix, then a newline and the source.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.notebooks.visualization.NotebookCellLines

class JupyterCellLinesEditHelper : NotebookCellLinesEditHelper {
  override fun makeInsertedCells(notebookCellsContents: NotebookCellsContents, targetOrdinal: Int): String {
    val source = notebookCellsContents.rawText
    val copiedIntervals = notebookCellsContents.copiedIntervals
    // With no intervals, hasTopLine is false and the type falls back to CODE.
    val lastLinesInterval = copiedIntervals?.firstOrNull()
    val hasTopLine = lastLinesInterval?.markers?.hasTopLine ?: false
    return if (hasTopLine) {
      source
    }
    else if (hasHeader(source)) {
      source
    }
    else {
      val type = lastLinesInterval?.type ?: NotebookCellLines.CellType.CODE
      makeCell(source, type)
    }
  }

  override fun makeCell(source: String, cellType: NotebookCellLines.CellType, customHeader: String?): String {
    return makeHeader(cellType, customHeader) + "\n" + source
  }

  private fun makeHeader(cellType: NotebookCellLines.CellType, customHeader: String?): String {
    if (customHeader != null) {
      // A custom header replaces the type suffix, e.g. "foo" gives "#%% foo".
      return "#%% $customHeader"
    } else {
      return when (cellType) {
        NotebookCellLines.CellType.CODE -> "#%%"
        NotebookCellLines.CellType.MARKDOWN -> "#%% md"
        NotebookCellLines.CellType.RAW -> "#%% raw"
      }
    }
  }

  override fun isChangingCellTypeAllowed(): Boolean {
    return true
  }

  private fun hasHeader(source: String): Boolean {
    // Only a header at the very start counts, so leading whitespace or a blank line fails this
    // check.
    return source.startsWith("#%%")
  }

}
