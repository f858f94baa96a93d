// Stand-in for the host's notebook cell-line model: the cells of a notebook editor as line intervals.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.util.EventDispatcher
import java.util.EventListener

interface NotebookCellLines {
  enum class CellType { CODE, MARKDOWN, RAW }

  data class MarkersAtLines(val hasTopLine: Boolean, val hasBottomLine: Boolean) {
    companion object {
      @JvmField val NO: MarkersAtLines = MarkersAtLines(hasTopLine = false, hasBottomLine = false)
      @JvmField val TOP: MarkersAtLines = MarkersAtLines(hasTopLine = true, hasBottomLine = false)
    }
  }

  data class Interval(
    val ordinal: Int,
    val type: CellType,
    val lines: IntRange,
    val markers: MarkersAtLines = MarkersAtLines(hasTopLine = true, hasBottomLine = false),
    /** What the lexer attached to the cell, such as its language under [INTERVAL_LANGUAGE_KEY]. */
    val data: com.intellij.util.keyFMap.KeyFMap = com.intellij.util.keyFMap.KeyFMap.EMPTY_MAP,
  ) : Comparable<Interval> {
    operator fun <V> get(key: Key<V>): V? = data.get(key)
    val language: com.intellij.lang.Language get() = data.get(INTERVAL_LANGUAGE_KEY) ?: com.intellij.openapi.fileTypes.PlainTextLanguage.INSTANCE

    val firstContentLine: Int get() = if (markers.hasTopLine) lines.first + 1 else lines.first
    val lastContentLine: Int get() = if (markers.hasBottomLine) lines.last - 1 else lines.last
    val contentLines: IntRange get() = firstContentLine..lastContentLine
    override fun compareTo(other: Interval): Int = lines.first - other.lines.first

    fun getTopMarker(document: Document): String? = if (markers.hasTopLine) lineText(document, lines.first) else null
    fun getBottomMarker(document: Document): String? = if (markers.hasBottomLine) lineText(document, lines.last) else null
    private fun lineText(document: Document, line: Int) = document.getText(TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line)))
  }

  val intervals: List<Interval>

  /** Grows on each change of the intervals. */
  val modificationStamp: Long

  val intervalListeners: EventDispatcher<IntervalListener>

  interface IntervalListener : EventListener {
    /** Called after the document changed, with the intervals the change replaced. */
    fun documentChanged(event: NotebookCellLinesEvent)
  }

  /** The intervals from the one holding [startLine] on. */
  fun intervalsIterator(startLine: Int = 0): ListIterator<Interval> {
    val index = intervals.indexOfFirst { startLine <= it.lines.last }
    return intervals.listIterator(if (index < 0) intervals.size else index)
  }

  /** The cell holding [line], or null when the line is past the last cell. */
  fun getCell(line: Int): Interval? = intervals.firstOrNull { line in it.lines }

  companion object {
    /** Where the host keeps the cell lines it built for a notebook document. */
    val KEY: Key<NotebookCellLines> = Key.create("NotebookCellLines")

    /** The language of an interval's text, in the interval's data. */
    val INTERVAL_LANGUAGE_KEY: Key<com.intellij.lang.Language> = Key.create("org.jetbrains.plugins.notebooks.visualization.NotebookCellLines.Interval.language")

    fun hasSupport(document: Document): Boolean = document.getUserData(KEY) != null
    fun hasSupport(editor: Editor): Boolean = hasSupport(editor.document)
    fun get(document: Document): NotebookCellLines = document.getUserData(KEY) ?: error("No cell lines for $document")
    fun get(editor: Editor): NotebookCellLines = get(editor.document)
  }
}
