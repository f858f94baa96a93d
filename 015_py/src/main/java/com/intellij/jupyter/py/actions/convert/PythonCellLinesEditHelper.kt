/*
 * Turns notebook cells into percent-format Python script text, where each cell starts with a "#%%"
 * marker line. A cell's type, or a custom header, picks the marker. Code cells without a custom
 * header keep their source, and every other cell has each line commented out. For pasted Jupyter
 * cells with known intervals, the raw text is cut into per-cell slices, the slices' marker lines
 * are stripped, and each cell is rebuilt. Other pasted text is returned as is, or gets a code
 * header unless it goes at ordinal 0 or already starts with a header.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines

class PythonCellLinesEditHelper : NotebookCellLinesEditHelper {
  override fun makeCell(source: String, cellType: NotebookCellLines.CellType, customHeader: String?): String {
    // For example, a markdown source "Title\nText" becomes "# Title\n# Text" and then gets the
    // "#%% md" header; a code cell with a custom header is commented out too.
    val mayBeCommentedSource = if (cellType == NotebookCellLines.CellType.CODE && customHeader == null) source
    else source.splitToSequence("\n").joinToString("\n") { "# $it" }
    return addHeader(cellType, mayBeCommentedSource, customHeader)
  }

  override fun makeInsertedCells(
    notebookCellsContents: NotebookCellsContents,
    targetOrdinal: Int,
  ): String {
    val intervals = notebookCellsContents.copiedIntervals
    if (notebookCellsContents.language == JupyterLanguage && intervals != null) {
      return splitCells(notebookCellsContents.rawText, intervals)
        .joinToString("\n") { (text, interval) ->
          val content = getContent(interval, text)
          makeCell(content, interval.type)
        }
    }
    val source = notebookCellsContents.rawText
    // Text inserted at ordinal 0 is never given a header. Otherwise a header is skipped only when
    // the first copied interval kept its top marker line, or the text already begins with a
    // marker.
    val withHeader = targetOrdinal == 0 || run {
      val allRestored = notebookCellsContents.copiedIntervals?.firstOrNull()?.markers?.hasTopLine == true
      allRestored || startsWithHeader(source)
    }
    return when {
      withHeader -> source
      else -> addHeader(NotebookCellLines.CellType.CODE, source)
    }
  }

  /**
   * If there is no newline, substringAfter returns the whole text. So a one-line interval flagged
   * with a top line is kept unchanged rather than emptied.
   */
  private fun getContent(interval: NotebookCellLines.Interval, rawIntervalText: String): String {
    var text = rawIntervalText
    if (interval.markers.hasTopLine) {
      text = text.substringAfter('\n')
    }
    if (interval.markers.hasBottomLine) {
      text = text.substringBeforeLast('\n')
    }
    return text
  }

  private fun splitCells(
    rawText: String,
    intervals: List<NotebookCellLines.Interval>,
  ): List<Pair<String, NotebookCellLines.Interval>> {
    val lines = rawText.split('\n')
    val rawLinesIterator = lines.iterator()
    return intervals.map { interval ->
      val linesCount = interval.lines.last - interval.lines.first + 1
      val text = rawLinesIterator.asSequence().take(linesCount).joinToString("\n")
      text to interval
    }
  }

  private fun addHeader(cellType: NotebookCellLines.CellType, source: String, customHeader: String? = null) =
    getHeader(cellType, customHeader) + "\n" + source

  private fun getHeader(cellType: NotebookCellLines.CellType, customHeader: String?): String {
    // A custom header overrides the cell type completely; for example, "x" gives "#%% x".
    customHeader?.let {
      return "#%% $customHeader"
    }
    return when (cellType) {
      NotebookCellLines.CellType.CODE -> "#%%"
      NotebookCellLines.CellType.MARKDOWN -> "#%% md"
      NotebookCellLines.CellType.RAW -> "#%% raw"
    }
  }

  private fun startsWithHeader(source: String) =
    source.startsWith("#%%") || source.startsWith("# %%")
}
