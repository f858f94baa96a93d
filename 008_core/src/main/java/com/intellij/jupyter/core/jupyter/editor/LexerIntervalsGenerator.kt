/*
 * Keeps the list of cell markers for a notebook document up to date and turns it into cell
 * intervals. Each result is cached on the document as a pair of markers and the document's
 * modification stamp. A later call with the same stamp reuses the markers as they are. When the
 * stamp differs, the whole text is lexed again if there is no usable event, otherwise only the
 * region around the edit is lexed again. The markers left and right of that region are spliced
 * back in, with their ordinals and offsets shifted.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.lang.JupyterDialectProvider
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.IntervalsGenerator
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesLexer
import com.intellij.notebooks.visualization.NotebookCellLinesLexer.Marker
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.ThreadingAssertions

/** Generates cell intervals for a Jupyter notebook document using a [JupyterCellLinesLexer] */
class LexerIntervalsGenerator(private val lexer: JupyterCellLinesLexer) : IntervalsGenerator {

  /**
   * Needs read access. Markers come from the cache, a full lex or an incremental update, and are
   * stored again under the current stamp before the intervals are built.
   */
  override fun makeIntervals(document: Document, event: DocumentEvent?): List<NotebookCellLines.Interval> {
    ThreadingAssertions.assertReadAccess()

    val file = FileDocumentManager.getInstance().getFile(document)
    val defaultCodeLanguage = try {
      val jupyterNotebook = file?.let { BackedNotebookVirtualFile.takeBackend(file).notebookOrNull }
      JupyterCellLinesProvider.Util.getDefaultCodeLanguage(jupyterNotebook)
    } catch (t: IllegalArgumentException) {
      // in unit test mode fall back to the base language of the default dialect
      if (ApplicationManager.getApplication().isUnitTestMode) {
        JupyterDialectProvider.getDefaultDialect().baseLanguage!!
      } else {
        throw t
      }
    }

    // A missing cache entry becomes (null, 0), which always sends control to a full lex below.
    val (oldMarkers, cacheModificationStamp) = getMarkersCache(document) ?: Pair(null, 0L)
    val newMarkers =
      when {
        oldMarkers == null || cacheModificationStamp != document.modificationStamp -> {
          // A full lex is used with no earlier markers, with no event to locate the change, or
          // when the whole text was replaced, because then no old marker can be kept.
          if (oldMarkers == null || event == null || event.isWholeTextReplaced) {
            lexer.markerSequence(document.charsSequence, 0, 0, defaultCodeLanguage).toList()
          } else {
            updateMarkersBasedOnDocumentChange(event, oldMarkers, document, defaultCodeLanguage)
          }
        }
        else -> oldMarkers
      }
    setMarkersCache(document, Pair(newMarkers, document.modificationStamp))
    val data = lexer.rawData.second
    return NotebookCellLinesLexer.defaultIntervals(document, newMarkers, data, data)
  }

  /**
   * Splits the old markers into an untouched left part, a dirty middle and an untouched right
   * part. Only the middle text is lexed again, and the right part is moved by the edit's length
   * change.
   */
  private fun updateMarkersBasedOnDocumentChange(event: DocumentEvent,
                                                 markers: List<Marker>,
                                                 document: Document,
                                                 defaultCodeLanguage: Language): List<Marker> {
    val offset = event.offset
    // The length change of the edit, for example +3 when 3 characters are inserted and none
    // removed.
    val documentShiftOffset = event.newLength - event.oldLength
    // With markers at 0, 10, 20 and 30 and an insert at 15, this picks index 1 (offset 10), the
    // last marker that starts before the edit.
    val leftAffectedMarkerIndex = markers.indexOfLast { it.offset < offset }
    // The bound is widened by the delimiter length, so a delimiter that the edit may have created
    // or broken stays in the dirty region. With the example above and oldLength 0, the first
    // offset past 19 is 20, at index 2.
    val rightAffectedMarkerIndex = markers.indexOfFirst { it.offset > offset + event.oldLength + DELIMITER.length }
    // The left dirty marker itself is left out here and is produced again by the lexer.
    val leftNotAffectedCells: List<Marker> = if (leftAffectedMarkerIndex >= 0) {
      markers.subList(0, leftAffectedMarkerIndex)
    } else {
      emptyList()
    }
    val rightNotAffectedCells: List<Marker> = if (rightAffectedMarkerIndex >= 0) {
      markers.subList(rightAffectedMarkerIndex + 1, markers.size)
    } else emptyList()
    val leftDirtyCell = markers.getOrNull(leftAffectedMarkerIndex)
    val rightDirtyCell = markers.getOrNull(rightAffectedMarkerIndex)
    val startDirtyRegion = leftDirtyCell?.offset ?: 0
    // The right dirty marker's end is moved by the length change so that it matches the edited
    // text. Without a right marker, the region runs to the end of the document.
    val endDirtyRegion = rightDirtyCell?.let { it.endOffset + documentShiftOffset } ?: document.textLength
    // The slice is lexed with the left dirty marker's ordinal and offset as its starting ordinal
    // and offset, so the new markers continue the numbering of the left part.
    val newMiddleMarkers = lexer.markerSequence(document.charsSequence.subSequence(startDirtyRegion, endDirtyRegion),
                                                             leftDirtyCell?.ordinal ?: 0,
                                                             leftDirtyCell?.offset ?: 0,
                                                             defaultCodeLanguage).toList()
    // This is the new middle count minus the old middle count. In the example the old middle has 4
    // - 1 - 1 = 2 markers, so a re-lex giving 3 markers shifts the right ordinals by 1, and the
    // marker at 30 moves to 33.
    val rightMarkersShiftOrdinal = (newMiddleMarkers.size -
                                    (markers.size - leftNotAffectedCells.size - rightNotAffectedCells.size))
    return leftNotAffectedCells +
           newMiddleMarkers +
           rightNotAffectedCells.map {
             Marker(it.ordinal + rightMarkersShiftOrdinal, it.type, it.offset + documentShiftOffset, it.length, it.data)
           }
  }

  companion object {
    private const val DELIMITER = "\n#%%"
    /**
     * This key stores the markers together with the modification stamp they were computed for.
     */
    private val key: Key<Pair<List<Marker>, Long>> = Key.create("MARKERS_CACHE")
    private fun getMarkersCache(document: Document): Pair<List<Marker>, Long>? =
      document.getUserData(key)

    private fun setMarkersCache(document: Document, value: Pair<List<Marker>, Long>) {
      document.putUserData(key, value)
    }
  }
}
