// Stand-in for the host's notice of changed cell bounds in a notebook editor, as a flow of events.
package com.intellij.notebooks.visualization.inlay

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class JupyterBoundsChangeHandler private constructor() {
  private val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  val eventFlow: SharedFlow<Unit> get() = events

  /** Tells the listeners that cells moved or resized. */
  fun boundsChanged() { events.tryEmit(Unit) }

  companion object {
    private val KEY = Key.create<JupyterBoundsChangeHandler>("JupyterBoundsChangeHandler")

    fun install(editor: Editor) { if (editor.getUserData(KEY) == null) editor.putUserData(KEY, JupyterBoundsChangeHandler()) }
    fun get(editor: Editor): JupyterBoundsChangeHandler = editor.getUserData(KEY) ?: error("No bounds change handler in $editor")
  }
}
