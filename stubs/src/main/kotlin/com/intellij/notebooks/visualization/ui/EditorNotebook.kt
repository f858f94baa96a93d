// Stand-in for the host's model of a notebook editor: its cells, cell listeners and extensions.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.EditorNotebookExtension
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.EventDispatcher
import kotlin.reflect.KClass

class EditorNotebook(val editor: EditorImpl, private val manager: NotebookCellInlayManager) : Disposable {
  private val cellEventListeners = EventDispatcher.create(EditorCellEventListener::class.java)
  private val extensions = mutableMapOf<KClass<*>, EditorNotebookExtension>()

  val cells: List<EditorCell> get() = manager.cells

  /** Whether the notebook can't be edited; it starts as the editor's viewer flag. */
  val readOnly: com.intellij.openapi.observable.properties.AtomicBooleanProperty =
    com.intellij.openapi.observable.properties.AtomicBooleanProperty(editor.isViewer)

  /** The nearest visible cell before the given ordinal, or null. */
  fun getNextVisibleCellAbove(ordinal: Int): EditorCell? = cells.take(ordinal).lastOrNull { it.visible.get() }

  /** The nearest visible cell after the given ordinal, or null. */
  fun getNextVisibleCellBelow(ordinal: Int): EditorCell? = cells.drop(ordinal + 1).firstOrNull { it.visible.get() }

  fun addCellEventsListener(listener: EditorCellEventListener, parentDisposable: Disposable) =
    cellEventListeners.addListener(listener, parentDisposable)

  /** Tells the listeners of cells the host added or removed. */
  fun fireCellEvents(events: List<EditorCellEventListener.EditorCellEvent>) = cellEventListeners.multicaster.onEditorCellEvents(events)

  fun <T : EditorNotebookExtension> addExtension(type: KClass<T>, extension: T) { extensions[type] = extension }

  @Suppress("UNCHECKED_CAST")
  fun <T : EditorNotebookExtension> getExtension(type: KClass<T>): T? = extensions[type] as T?

  override fun dispose() = extensions.clear()
}

fun Editor.getNotebook(): EditorNotebook? = NotebookCellInlayManager.get(this)?.notebook

@JvmName("getNotebookOf")
fun getNotebook(editor: Editor): EditorNotebook? = editor.getNotebook()
