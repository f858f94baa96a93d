// Stand-in for the host's cell lines provider that rebuilds all of a document's intervals on every change.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.util.EventDispatcher

open class NonIncrementalCellLinesProvider protected constructor(private val intervalsGenerator: IntervalsGenerator) :
  NotebookCellLinesProvider, IntervalsGenerator by intervalsGenerator {

  override fun create(document: Document): NotebookCellLines = CellLines(document, intervalsGenerator)

  private class CellLines(document: Document, private val generator: IntervalsGenerator) : NotebookCellLines {
    override var intervals: List<NotebookCellLines.Interval> = generator.makeIntervals(document, null)
      private set
    override var modificationStamp: Long = 0
      private set
    override val intervalListeners: EventDispatcher<NotebookCellLines.IntervalListener> =
      EventDispatcher.create(NotebookCellLines.IntervalListener::class.java)

    init {
      document.addDocumentListener(object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          // This stub reports the whole old and new interval lists on every change, while the host
          // reports only the intervals the change replaced.
          val old = intervals
          intervals = generator.makeIntervals(document, event)
          modificationStamp++
          intervalListeners.multicaster.documentChanged(NotebookCellLinesEvent(old, intervals, modificationStamp))
        }
      })
    }
  }
}
