// Stand-in for the host's output of a notebook cell: its data key and its shown size.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.observable.properties.AtomicProperty

/** The shown size of an output: a height set by resizing, and whether it is maximized or collapsed. */
data class EditorCellOutputSize(val height: Int? = null, val resized: Boolean = false, val maximized: Boolean = false, val collapsed: Boolean = false)

class EditorCellOutput(dataKey: NotebookOutputDataKey) {
  val dataKey: AtomicProperty<NotebookOutputDataKey> = AtomicProperty(dataKey)
  val size: AtomicProperty<EditorCellOutputSize> = AtomicProperty(EditorCellOutputSize())

  /** The component a registered output component factory made for the data key, or null where none takes the key. */
  var component: com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory.CreatedComponent<*>? = null
}
