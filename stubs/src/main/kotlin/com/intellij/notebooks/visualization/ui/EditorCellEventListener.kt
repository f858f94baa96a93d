// Stand-in for the host's listener of cells added to or removed from a notebook editor.
package com.intellij.notebooks.visualization.ui

import java.util.EventListener

interface EditorCellEventListener : EventListener {
  sealed interface EditorCellEvent {
    val cell: EditorCell
  }

  data class CellCreated(override val cell: EditorCell) : EditorCellEvent
  data class CellRemoved(override val cell: EditorCell, val index: Int) : EditorCellEvent

  fun onEditorCellEvents(events: List<EditorCellEvent>)
}
