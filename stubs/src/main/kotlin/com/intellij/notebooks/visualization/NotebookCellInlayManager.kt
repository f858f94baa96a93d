// Stand-in for the host's manager of the cells shown in a notebook editor, one per cell interval.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellEventListener
import com.intellij.notebooks.visualization.ui.EditorNotebook
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key

class NotebookCellInlayManager private constructor(val editor: EditorImpl) : com.intellij.openapi.Disposable {
  /** The manager lives as long as its editor; what is registered under it goes with it. */
  override fun dispose() {}

  private val _cells = mutableListOf<EditorCell>()
  val cells: List<EditorCell> get() = _cells
  val notebook: EditorNotebook = EditorNotebook(editor, this)

  fun getCell(pointer: NotebookIntervalPointer): EditorCell = _cells.first { it.intervalPointer == pointer }
  fun getCell(interval: NotebookCellLines.Interval): EditorCell? = _cells.getOrNull(interval.ordinal)
  fun getCell(ordinal: Int): EditorCell? = _cells.getOrNull(ordinal)

  fun update(pointer: NotebookIntervalPointer) = getCell(pointer).update()
  fun updateAllOutputs() = _cells.forEach { it.updateOutputs() }
  fun refresh() = _cells.forEach { it.update(); it.makeOutputs() }

  /** Follows the cell lines: an inserted interval gets its cell, with its outputs made; a removed one loses it; swapped cells swap. */
  private fun onPointersChanged(event: NotebookIntervalPointersEvent, pointers: NotebookIntervalPointerFactory) {
    val cellEvents = mutableListOf<EditorCellEventListener.EditorCellEvent>()
    for (change in event.changes) when (change) {
      is NotebookIntervalPointersEvent.OnInserted -> change.ordinals.forEach { ordinal ->
        val cell = EditorCell(this, pointers.create(NotebookCellLines.get(editor).intervals[ordinal]))
        _cells.add(ordinal, cell)
        cell.makeOutputs()
        cellEvents += EditorCellEventListener.CellCreated(cell)
      }
      is NotebookIntervalPointersEvent.OnRemoved -> change.ordinals.reversed().forEach { ordinal ->
        cellEvents += EditorCellEventListener.CellRemoved(_cells.removeAt(ordinal).also { it.disposeOutputs() }, ordinal)
      }
      is NotebookIntervalPointersEvent.OnSwapped -> java.util.Collections.swap(_cells, change.firstOrdinal, change.secondOrdinal)
      is NotebookIntervalPointersEvent.OnEdited -> {}
    }
    if (cellEvents.isNotEmpty()) notebook.fireCellEvents(cellEvents)
  }

  companion object {
    /** Marks fold regions that hide notebook cells. */
    val FOLDING_MARKER_KEY: Key<Boolean> = Key.create("NotebookCellInlayManager.FOLDING_MARKER_KEY")
    private val KEY = Key.create<NotebookCellInlayManager>("NotebookCellInlayManager")

    fun get(editor: Editor): NotebookCellInlayManager? = editor.getUserData(KEY)

    /** Creates the editor's manager with a cell for each interval of its cell lines, following them, then runs the postprocessors on its notebook. */
    fun install(editor: EditorImpl, useUndo: Boolean = true, editorNotebookPostprocessors: List<EditorNotebookPostprocessor> = emptyList()): NotebookCellInlayManager {
      val manager = NotebookCellInlayManager(editor)
      val pointers = NotebookIntervalPointerFactory.get(editor)
      NotebookCellLines.get(editor).intervals.mapTo(manager._cells) { EditorCell(manager, pointers.create(it)) }
      editor.putUserData(KEY, manager)
      pointers.changeListeners.addListener(object : NotebookIntervalPointerFactory.ChangeListener {
        override fun onUpdated(event: NotebookIntervalPointersEvent) = manager.onPointersChanged(event, pointers)
      }, editor.disposable)
      manager._cells.forEach { it.makeOutputs() }
      editorNotebookPostprocessors.forEach { it.postprocess(manager.notebook) }
      return manager
    }
  }
}
