// Stand-in for the host's notebook cell selection topic: told which cell interval was selected in an editor.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic

interface JupyterCellSelectionNotifier {
  fun cellSelected(interval: NotebookCellLines.Interval, editor: Editor)

  companion object {
    @JvmField
    val TOPIC: Topic<JupyterCellSelectionNotifier> = Topic.create("Jupyter cell selection", JupyterCellSelectionNotifier::class.java)
  }
}
