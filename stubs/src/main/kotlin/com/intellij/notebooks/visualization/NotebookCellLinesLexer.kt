// Stand-in for the host's lexer of cell markers: the marker lines that start notebook cells.
package com.intellij.notebooks.visualization

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.util.keyFMap.KeyFMap

interface NotebookCellLinesLexer {
  /** A cell marker: the text range of a cell's first line and the cell it starts. */
  data class Marker(val ordinal: Int, val type: NotebookCellLines.CellType, val offset: Int, val length: Int, val data: KeyFMap)

  fun markerSequence(chars: CharSequence, ordinalIncrement: Int, offsetIncrement: Int, defaultLanguage: Language): Sequence<Marker>
}

/** The markers of the cells that have a marker line, one for each such cell. */
fun Document.makeMarkersFromIntervals(intervals: List<NotebookCellLines.Interval>): List<NotebookCellLinesLexer.Marker> =
  intervals.filter { it.markers.hasTopLine }.map { interval ->
    val start = getLineStartOffset(interval.lines.first)
    NotebookCellLinesLexer.Marker(interval.ordinal, interval.type, start, getLineEndOffset(interval.lines.first) - start, KeyFMap.EMPTY_MAP)
  }
