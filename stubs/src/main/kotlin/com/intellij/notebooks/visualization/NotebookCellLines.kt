// Stand-in for the host's notebook cell-line model: the cells of a notebook editor as line intervals.
package com.intellij.notebooks.visualization

interface NotebookCellLines {
  enum class CellType { CODE, MARKDOWN, RAW }

  data class MarkersAtLines(val hasTopLine: Boolean, val hasBottomLine: Boolean)

  data class Interval(
    val ordinal: Int,
    val type: CellType,
    val lines: IntRange,
    val markers: MarkersAtLines = MarkersAtLines(hasTopLine = true, hasBottomLine = false),
  ) : Comparable<Interval> {
    val firstContentLine: Int get() = if (markers.hasTopLine) lines.first + 1 else lines.first
    val lastContentLine: Int get() = if (markers.hasBottomLine) lines.last - 1 else lines.last
    val contentLines: IntRange get() = firstContentLine..lastContentLine
    override fun compareTo(other: Interval): Int = lines.first - other.lines.first
  }

  val intervals: List<Interval>
}
