// Stand-in for the host's factory of cell pointers that follow cells through edits of an editor's document.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

interface NotebookIntervalPointerFactory {
  /** A pointer to [interval]; it follows the cell while the cell exists. */
  fun create(interval: NotebookCellLines.Interval): NotebookIntervalPointer

  /** The pointer of the cell at [ordinal] if one was created. */
  fun getForOrdinalIfExists(ordinal: Int): NotebookIntervalPointer?

  /** Applies changes that the document alone does not tell: swapped cells and cells that are gone. */
  fun modifyPointers(changes: Iterable<Change>)

  sealed interface Change

  /** Told of every change of the pointers' cells, after it applied. */
  interface ChangeListener : java.util.EventListener {
    fun onUpdated(event: NotebookIntervalPointersEvent)
  }

  /** The listeners of pointer changes. */
  val changeListeners: com.intellij.util.EventDispatcher<ChangeListener>

  /** The cell's pointer points to nothing from now on. */
  data class Invalidate(val interval: NotebookCellLines.Interval) : Change

  /** The pointers of the two cells exchange their cells. */
  data class Swap(val firstOrdinal: Int, val secondOrdinal: Int) : Change

  companion object {
    /** Where the host keeps an editor's factory. */
    val KEY: Key<NotebookIntervalPointerFactory> = Key.create("NotebookIntervalPointerFactory")

    fun get(editor: Editor): NotebookIntervalPointerFactory = getOrNull(editor) ?: error("No cell pointer factory for $editor")
    /** The factory of the editor's document, made on the first call once the document has cell lines. */
    fun getOrNull(editor: Editor): NotebookIntervalPointerFactory? {
      editor.document.getUserData(KEY)?.let { return it }
      val cellLines = editor.document.getUserData(NotebookCellLines.KEY) ?: return editor.getUserData(KEY)
      return NotebookIntervalPointerFactoryImpl(editor.document, cellLines).also { editor.document.putUserData(KEY, it) }
    }
    fun get(project: com.intellij.openapi.project.Project, document: com.intellij.openapi.editor.Document): NotebookIntervalPointerFactory =
      getOrNull(project, document) ?: error("No cell pointer factory for $document")

    /** The factory of an editor of [document] in [project], if any has one. */
    fun getOrNull(project: com.intellij.openapi.project.Project, document: com.intellij.openapi.editor.Document): NotebookIntervalPointerFactory? =
      com.intellij.openapi.editor.EditorFactory.getInstance().getEditors(document).filter { it.project == project }.firstNotNullOfOrNull { getOrNull(it) }
  }
}
