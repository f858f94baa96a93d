// Stand-in for the host's outputs of a notebook cell: the data keys last set on the cell, and whether the outputs scroll.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.observable.properties.AtomicBooleanProperty

class EditorCellOutputs {
  var dataKeys: List<NotebookOutputDataKey> = emptyList()
  val scrollingEnabled: AtomicBooleanProperty = AtomicBooleanProperty(true)

  /** The outputs shown, one per data key, each with the component made for it. */
  var outputs: List<EditorCellOutput> = emptyList()
}
