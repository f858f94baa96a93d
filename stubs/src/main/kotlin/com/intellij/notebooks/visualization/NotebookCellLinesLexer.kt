// Stand-in for the host's lexer of cell markers: the marker lines that start notebook cells.
package com.intellij.notebooks.visualization

import com.intellij.lang.Language
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.Document
import com.intellij.util.keyFMap.KeyFMap

interface NotebookCellLinesLexer {
  /** A cell marker: the text range of a cell's first line and the cell it starts. */
  data class Marker(val ordinal: Int, val type: NotebookCellLines.CellType, val offset: Int, val length: Int, val data: KeyFMap) {
    val endOffset: Int get() = offset + length
  }

  fun markerSequence(chars: CharSequence, ordinalIncrement: Int, offsetIncrement: Int, defaultLanguage: Language): Sequence<Marker>

  companion object {
    /**
     * Lexes [chars] with a lexer from [provider]; every token that [mapCellMarker] maps to a cell type and data is a marker.
     * Ordinals and offsets are shifted by the increments, so a lexed piece of a document numbers its markers document-wide.
     */
    fun <L : Lexer> defaultMarkerSequence(provider: () -> L, mapCellMarker: (L) -> Pair<NotebookCellLines.CellType, KeyFMap>?,
                                          chars: CharSequence, ordinalIncrement: Int, offsetIncrement: Int): Sequence<Marker> = sequence {
      val lexer = provider()
      lexer.start(chars, 0, chars.length, 0)
      var ordinal = 0
      while (lexer.tokenType != null) {
        mapCellMarker(lexer)?.let { (type, data) ->
          yield(Marker(ordinalIncrement + ordinal++, type, offsetIncrement + lexer.tokenStart, lexer.tokenEnd - lexer.tokenStart, data))
        }
        lexer.advance()
      }
    }

    /**
     * One interval per marker, from the marker's line to the line before the next marker; text before the first marker
     * (or a document without markers) is a raw cell of its own, with [firstCellData] ([emptyDocumentData] when there are
     * no markers).
     */
    fun defaultIntervals(document: Document, markers: List<Marker>, firstCellData: KeyFMap, emptyDocumentData: KeyFMap): List<NotebookCellLines.Interval> {
      val intervals = ArrayList<NotebookCellLines.Interval>()
      val lastLine = maxOf(document.lineCount - 1, 0)
      val firstMarkerLine = markers.firstOrNull()?.let { document.getLineNumber(it.offset) }
      if (firstMarkerLine == null || firstMarkerLine > 0) {
        val data = if (markers.isEmpty()) emptyDocumentData else firstCellData
        intervals += NotebookCellLines.Interval(0, NotebookCellLines.CellType.RAW, 0..((firstMarkerLine ?: (lastLine + 1)) - 1).coerceAtLeast(0),
                                                NotebookCellLines.MarkersAtLines(hasTopLine = false, hasBottomLine = false), data)
      }
      markers.forEachIndexed { index, marker ->
        val startLine = document.getLineNumber(marker.offset)
        val endLine = markers.getOrNull(index + 1)?.let { document.getLineNumber(it.offset) - 1 } ?: lastLine
        intervals += NotebookCellLines.Interval(intervals.size, marker.type, startLine..maxOf(startLine, endLine),
                                                NotebookCellLines.MarkersAtLines(hasTopLine = true, hasBottomLine = false), marker.data)
      }
      return intervals
    }
  }
}

/** The markers of the cells that have a marker line, one for each such cell. */
fun Document.makeMarkersFromIntervals(intervals: List<NotebookCellLines.Interval>): List<NotebookCellLinesLexer.Marker> =
  intervals.filter { it.markers.hasTopLine }.map { interval ->
    val start = getLineStartOffset(interval.lines.first)
    NotebookCellLinesLexer.Marker(interval.ordinal, interval.type, start, getLineEndOffset(interval.lines.first) - start, KeyFMap.EMPTY_MAP)
  }
