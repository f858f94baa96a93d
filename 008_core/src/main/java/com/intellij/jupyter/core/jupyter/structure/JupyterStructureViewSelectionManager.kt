/*
 * Keeps the structure view's selection in step with notebook cell selection by listening on the
 * project message bus and selecting the first structure element that matches the selected cell's
 * interval. The structure view owns this object through Disposer, and disposing it disconnects the
 * bus connection. While a block passed to withNavigationFlag runs, incoming cell selection events
 * are ignored.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.JupyterCellSelectionNotifier
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBusConnection

class JupyterStructureViewSelectionManager(project: Project, private val structureView: JupyterStructureViewComponent) : JupyterCellSelectionNotifier, Disposable {
  private var connection: MessageBusConnection
  private var navigateInProgress = false

  init {
    connection = project.messageBus.connect()
    connection.subscribe(JupyterCellSelectionNotifier.TOPIC, this)
    Disposer.register(structureView, this)
  }

  /**
   * The flag is cleared in finally, so an exception thrown by the block still re-enables selection
   * syncing.
   */
  fun withNavigationFlag(block: () -> Unit) {
    navigateInProgress = true
    try {
      block()
    }
    finally {
      navigateInProgress = false
    }
  }

  override fun dispose() {
    connection.disconnect()
  }

  override fun cellSelected(interval: NotebookCellLines.Interval, editor: Editor) {
    if (navigateInProgress) return

    val elements = structureView.getElementsByInterval(interval) ?: return
    // An interval with no mapped elements, or an empty list, leaves the current selection
    // unchanged.
    val element = elements.firstOrNull() ?: return
    structureView.select(element, false)
  }
}
