/*
 * Splits a Python script into notebook code cells: a new cell begins at each line whose text
 * starts with "#%%" or "# %%". makeIntervals scans for newline-prefixed markers and calls
 * addInterval for each, and each new cell starts on the line after the previous cell's last line.
 * All cells are Python code.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.notebooks.visualization.IntervalsGenerator
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.util.keyFMap.KeyFMap
import com.jetbrains.python.PythonLanguage

class PythonIntervalsGenerator : IntervalsGenerator {
  /**
   * One shared map that tags every interval's language as Python.
   */
  private val intervalData = KeyFMap.EMPTY_MAP.plus(NotebookCellLines.INTERVAL_LANGUAGE_KEY, PythonLanguage.INSTANCE)

  override fun makeIntervals(document: Document, event: DocumentEvent?): List<NotebookCellLines.Interval> {
    val intervals = ArrayList<NotebookCellLines.Interval>()
    val text: CharSequence = document.charsSequence
    // Decides whether the first cell owns a marker line or is raw text before any marker.
    val hasFirstMarker = FIRST_MARKERS.any { text.startsWith(it) }
    var markerPos = 0
    while (true) {
      markerPos = text.indexOf(NEW_LINE_MARKER_PREFIX, markerPos)
      if (markerPos == -1) {
        addInterval(intervals, maxOf(document.lineCount, 1), hasFirstMarker)
        return intervals
      }
      val marker = NEW_LINE_MARKERS.firstOrNull { marker ->
        val markerEnd = markerPos + marker.length
        markerEnd <= text.length && text.subSequence(markerPos, markerEnd).toString() == marker
      }
      // "\n#" that is not a full marker: skip those two characters and keep scanning.
      if (marker == null) {
        markerPos += 2
      }
      else {
        markerPos += marker.length
        val newMarkerLine = document.getLineNumber(markerPos)
        addInterval(intervals, newMarkerLine, hasFirstMarker)
      }
    }
  }

  private fun addInterval(arr: ArrayList<NotebookCellLines.Interval>, newLine: Int, hasFirstMarker: Boolean) {
    val startLine = arr.lastOrNull()?.lines?.last?.plus(1) ?: 0
    // The leading cell has no marker unless the text starts with one
    val isRaw = arr.isEmpty() && !hasFirstMarker
    val markerAtLines = if (isRaw) NotebookCellLines.MarkersAtLines.NO else NotebookCellLines.MarkersAtLines.TOP

    arr.add(
      NotebookCellLines.Interval(
        arr.size,
        NotebookCellLines.CellType.CODE,
        startLine until newLine,
        markerAtLines,
        intervalData
      )
    )
  }

  companion object {
    internal val FIRST_MARKERS: Set<String> = setOf(
      "#%%",
      "# %%"
    )

    private val NEW_LINE_MARKERS: Set<String> = setOf(
      "\n#%%",
      "\n# %%"
    )

    private const val NEW_LINE_MARKER_PREFIX = "\n#"
  }
}
