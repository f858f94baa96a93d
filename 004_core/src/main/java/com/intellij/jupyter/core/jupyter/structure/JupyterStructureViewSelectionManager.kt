/*
 * Listens on the project message bus for notebook cell selection and selects the first
 * structure-view element registered for that cell's interval. Its lifetime is tied to the
 * structure view component, and disposing it also ends the bus subscription.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.JupyterCellSelectionNotifier
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/**
 * Synchronizes notebook selection with the selected element in StructureView.
 */
class JupyterStructureViewSelectionManager(
  project: Project,
  private val structureView: JupyterStructureViewComponent,
)
  :
  JupyterCellSelectionNotifier,
  Disposable {

  private var navigateInProgress = false

  init {
    // connect(this) binds the subscription to this object's disposal.
    project.messageBus.connect(this).subscribe(JupyterCellSelectionNotifier.TOPIC, this)

    Disposer.register(structureView, this)
  }

  /**
   * While block runs, cellSelected ignores events, so selection changes made inside it are not
   * mirrored back into the tree; finally clears the flag even if block throws.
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

  override fun dispose() {}

  override fun cellSelected(
    interval: NotebookCellLines.Interval,
    editor: Editor,
  ) {
    if (navigateInProgress)
      return

    // Returns quietly when no element is registered for the interval.
    val targetElement = structureView.getElementsByInterval(interval)?.firstOrNull() ?: return
    structureView.select(targetElement, false)
  }
}
