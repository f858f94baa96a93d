/*
 * Turns copied notebook cells into Python-file text that uses "#%%" cell markers. For Jupyter
 * content with known intervals, the raw text is cut into cells by line count, and each cell loses
 * its own marker lines before makeCell writes a header for its type. Any other content keeps its
 * text. It gains a code header only when it is not pasted at ordinal 0 and has no marker of its
 * own.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines

internal class PythonCellLinesEditHelper : NotebookCellLinesEditHelper {
  override fun makeInsertedCells(notebookCellsContents: NotebookCellsContents, targetOrdinal: Int): String {
    val copiedIntervals = notebookCellsContents.copiedIntervals

    // Rebuilt cells are joined by single newlines, one header per cell.
    if (notebookCellsContents.language == JupyterLanguage && copiedIntervals != null) {
      return splitCells(notebookCellsContents.rawText, copiedIntervals)
        .joinToString("\n") { (code, interval) ->
          makeCell(getContent(interval, code), interval.type)
        }
    }

    val source = notebookCellsContents.rawText
    // Text pasted as the first cell is returned unchanged, with no header added.
    if (targetOrdinal == 0) {
      return source
    }

    // True only when the first copied interval carries its own top marker line.
    val hasTopLine = copiedIntervals?.firstOrNull()?.markers?.hasTopLine == true
    return when {
      hasTopLine -> source
      startsWithHeader(source) -> source
      else -> addHeader(NotebookCellLines.CellType.CODE, source, null)
    }
  }

  /**
   * Convert [source] of the cell of [cellType] to a correct format for the Python file.
   * It comments the source unless it is a code cell without a [customHeader].
   */
  override fun makeCell(source: String, cellType: NotebookCellLines.CellType, customHeader: String?): String {
    val mayBeCommentedSource = when {
      // Example: markdown "a\nb" becomes "# a\n# b", then "#%% md\n# a\n# b"; a custom header
      // comments out even code.
      cellType != NotebookCellLines.CellType.CODE || customHeader != null -> source.splitToSequence("\n").joinToString("\n") { "# $it" }
      else -> source
    }

    return addHeader(cellType, mayBeCommentedSource, customHeader)
  }

  private fun getContent(interval: NotebookCellLines.Interval, initialText: String): String {
    var text = initialText

    // Example: "#%%\nx=1" becomes "x=1"; text with no newline is kept whole.
    if (interval.markers.hasTopLine) { //cut header
      text = text.substringAfter('\n')
    }
    if (interval.markers.hasBottomLine) { //cut footer
      text = text.substringBeforeLast('\n')
    }

    return text
  }

  private fun splitCells(rawText: String, intervals: List<NotebookCellLines.Interval>): List<Pair<String, NotebookCellLines.Interval>> {
    val linesIterator = rawText.split('\n').iterator()
    return intervals.map { interval ->
      val lineCount = interval.lines.last - interval.lines.first + 1
      val text = linesIterator.asSequence().take(lineCount).joinToString("\n")

      text to interval
    }
  }

  private fun addHeader(cellType: NotebookCellLines.CellType, source: String, customHeader: String?): String =
    "${getHeader(cellType, customHeader)}\n$source"

  private fun getHeader(cellType: NotebookCellLines.CellType, customHeader: String?): String {
    if (customHeader != null) {
      // A custom header overrides the type, e.g. "title" gives "#%% title".
      return "#%% $customHeader"
    }

    return when (cellType) {
      NotebookCellLines.CellType.CODE -> "#%%"
      NotebookCellLines.CellType.MARKDOWN -> "#%% md"
      NotebookCellLines.CellType.RAW -> "#%% raw"
    }
  }

  /**
   * Both the "#%%" and "# %%" marker spellings count as an existing header.
   */
  private fun startsWithHeader(source: String): Boolean =
    source.startsWith("#%%") || source.startsWith("# %%")
}
