/*
 * Builds inserted cell text in the "#%%" header format. Copied text is kept as is when the first
 * copied interval already has a top marker line or the text starts with a header. Otherwise it is
 * prefixed with a header chosen from the custom header, or from the cell type, which defaults to
 * CODE.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.notebooks.jupyter.core.jupyter.CellType

class JupyterCellLinesEditHelper : NotebookCellLinesEditHelper {
  override fun makeInsertedCells(notebookCellsContents: NotebookCellsContents, targetOrdinal: Int): String {
    val source = notebookCellsContents.rawText
    val notebookCellLinesInterval = notebookCellsContents.copiedIntervals?.firstOrNull()
    return if (notebookCellLinesInterval?.markers?.hasTopLine == true) source
    else if (hasHeader(source)) source
    else makeCell(source, notebookCellLinesInterval?.type ?: CellType.CODE)
  }

  override fun makeCell(source: String, cellType: CellType, customHeader: String?): String {
    // Example: makeCell("x=1", MARKDOWN, null) gives "#%% md\nx=1", and a custom header "sql"
    // gives "#%% sql\nx=1".
    return makeHeader(cellType, customHeader) + "\n" + source
  }

  override fun isChangingCellTypeAllowed(): Boolean = true

  private fun makeHeader(cellType: CellType, customHeader: String?): String =
    if (customHeader != null) {
      "#%% $customHeader"
    }
    else when (cellType) {
      CellType.CODE -> "#%%"
      CellType.MARKDOWN -> "#%% md"
      CellType.RAW -> "#%% raw"
    }

  /**
   * Only the prefix is checked, so "#%%foo" also counts as a header.
   */
  private fun hasHeader(source: String): Boolean = source.startsWith("#%%")
}
