// Stand-in for the host's change of a notebook's cell intervals: the intervals a document change replaced and their replacement.
package com.intellij.notebooks.visualization

data class NotebookCellLinesEvent(
  val oldIntervals: List<NotebookCellLines.Interval>,
  val newIntervals: List<NotebookCellLines.Interval>,
  val modificationStamp: Long,
)
