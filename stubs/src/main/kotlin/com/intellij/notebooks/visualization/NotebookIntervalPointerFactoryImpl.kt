// Stand-in for the host's cell pointer factory of a notebook document: pointers that follow the cells of its cell lines
// through edits, and change events (edited, inserted, removed, swapped cells by ordinal) told to its listeners after each change.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.EventDispatcher

class NotebookIntervalPointerFactoryImpl(private val document: Document, private val cellLines: NotebookCellLines) : NotebookIntervalPointerFactory {
  private inner class Pointer(var interval: NotebookCellLines.Interval?) : UserDataHolderBase(), NotebookIntervalPointer {
    override fun get(): NotebookCellLines.Interval? = interval
    override fun toString(): String = "NotebookIntervalPointer($interval)"
  }

  override val changeListeners: EventDispatcher<NotebookIntervalPointerFactory.ChangeListener> =
    EventDispatcher.create(NotebookIntervalPointerFactory.ChangeListener::class.java)

  /** One slot per current interval, by ordinal; a slot stays empty until its pointer is asked for. */
  private val pointers: MutableList<Pointer?> = MutableList(cellLines.intervals.size) { null }
  private var intervals: List<NotebookCellLines.Interval> = cellLines.intervals

  /** The old lines that the document change in progress touches, and by how many lines it changes the document. */
  private var changedLines: IntRange? = null
  private var lineDelta = 0

  init {
    document.addDocumentListener(object : DocumentListener {
      override fun beforeDocumentChange(event: DocumentEvent) {
        val first = document.getLineNumber(event.offset)
        val last = document.getLineNumber(event.offset + event.oldLength)
        // Whole lines put in or taken out before a line touch that line no more than the lines above it.
        val wholeLines = event.offset == document.getLineStartOffset(first) &&
                         event.oldFragment.endsWith("\n") == event.oldFragment.isNotEmpty() &&
                         event.newFragment.endsWith("\n") == event.newFragment.isNotEmpty()
        changedLines = first..(if (wholeLines) last - 1 else last)
        lineDelta = event.newFragment.count { it == '\n' } - event.oldFragment.count { it == '\n' }
      }
    })
    cellLines.intervalListeners.addListener(object : NotebookCellLines.IntervalListener {
      override fun documentChanged(event: NotebookCellLinesEvent) = onIntervalsChanged()
    })
  }

  override fun create(interval: NotebookCellLines.Interval): NotebookIntervalPointer {
    val current = intervals.getOrNull(interval.ordinal)
    if (current != interval) return Pointer(null)
    return pointers[interval.ordinal] ?: Pointer(current).also { pointers[interval.ordinal] = it }
  }

  override fun getForOrdinalIfExists(ordinal: Int): NotebookIntervalPointer? = pointers.getOrNull(ordinal)

  override fun modifyPointers(changes: Iterable<NotebookIntervalPointerFactory.Change>) {
    val events = mutableListOf<NotebookIntervalPointersEvent.Change>()
    for (change in changes) {
      when (change) {
        is NotebookIntervalPointerFactory.Invalidate -> {
          pointers.getOrNull(change.interval.ordinal)?.interval = null
          if (change.interval.ordinal in pointers.indices) pointers[change.interval.ordinal] = null
        }
        is NotebookIntervalPointerFactory.Swap -> {
          val first = pointers[change.firstOrdinal]
          pointers[change.firstOrdinal] = pointers[change.secondOrdinal]
          pointers[change.secondOrdinal] = first
          pointers[change.firstOrdinal]?.interval = intervals[change.firstOrdinal]
          pointers[change.secondOrdinal]?.interval = intervals[change.secondOrdinal]
          events += NotebookIntervalPointersEvent.OnSwapped(change.firstOrdinal, change.secondOrdinal)
        }
      }
    }
    if (events.isNotEmpty()) changeListeners.multicaster.onUpdated(NotebookIntervalPointersEvent(events))
  }

  /** Whether [new] is the cell [old] moved by [shift] lines. */
  private fun same(old: NotebookCellLines.Interval, new: NotebookCellLines.Interval, shift: Int): Boolean =
    old.type == new.type && old.markers == new.markers && old.lines.first + shift == new.lines.first && old.lines.last + shift == new.lines.last

  /**
   * The cells before the changed lines and the cells after them (moved by the change's lines) stay as they were; of the cells
   * between, as many as there are on both sides are edited in order, and the rest are inserted or removed at the end of them.
   */
  private fun onIntervalsChanged() {
    val old = intervals
    val new = cellLines.intervals
    val lines = changedLines ?: 0..Int.MAX_VALUE
    changedLines = null
    var prefix = 0
    while (prefix < old.size && prefix < new.size && same(old[prefix], new[prefix], 0) && old[prefix].lines.last < lines.first) prefix++
    var suffix = 0
    while (suffix < old.size - prefix && suffix < new.size - prefix) {
      val o = old[old.size - 1 - suffix]
      val n = new[new.size - 1 - suffix]
      if (o.lines.first <= lines.last || !same(o, n, lineDelta)) break
      suffix++
    }
    val oldCount = old.size - prefix - suffix
    val newCount = new.size - prefix - suffix
    val changes = mutableListOf<NotebookIntervalPointersEvent.Change>()
    for (ordinal in prefix until prefix + minOf(oldCount, newCount)) changes += NotebookIntervalPointersEvent.OnEdited(ordinal)
    if (newCount > oldCount) {
      val inserted = prefix + oldCount until prefix + newCount
      pointers.addAll(inserted.first, List(inserted.count()) { null })
      changes += NotebookIntervalPointersEvent.OnInserted(inserted)
    }
    else if (oldCount > newCount) {
      val removed = prefix + newCount until prefix + oldCount
      removed.reversed().forEach { pointers.removeAt(it)?.interval = null }
      changes += NotebookIntervalPointersEvent.OnRemoved(removed)
    }
    intervals = new
    pointers.forEachIndexed { ordinal, pointer -> pointer?.interval = new[ordinal] }
    if (changes.isNotEmpty()) changeListeners.multicaster.onUpdated(NotebookIntervalPointersEvent(changes))
  }
}
