// Stand-in for the host's builder of a notebook document's cell intervals.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent

interface IntervalsGenerator {
  /** The document's intervals after [event], or from scratch when it is null. */
  fun makeIntervals(document: Document, event: DocumentEvent? = null): List<NotebookCellLines.Interval>
}
