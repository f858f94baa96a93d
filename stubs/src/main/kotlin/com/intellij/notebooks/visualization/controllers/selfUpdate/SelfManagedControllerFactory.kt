// Stand-in for the host's factory of self-managed cell controllers, asked once per cell of a notebook editor.
package com.intellij.notebooks.visualization.controllers.selfUpdate

import com.intellij.notebooks.visualization.ui.EditorCell

interface SelfManagedControllerFactory {
  /** The controller for the cell, or null when this factory has none for it. */
  fun createController(editorCell: EditorCell): SelfManagedCellController?
}
