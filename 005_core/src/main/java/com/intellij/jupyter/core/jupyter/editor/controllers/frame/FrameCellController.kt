/*
 * Groups the gutter highlight controller and the right-line controller of one cell frame into one
 * cell controller. Both are registered as Disposer children, so disposing this controller disposes
 * them. Rebuild calls are forwarded to each child, gutter first.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.frame

import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.util.Disposer

class FrameCellController(val editorCell: EditorCell) : SelfManagedCellController {
  private val gutterHighlightController = CellFrameGutterHighlightController(editorCell).also { Disposer.register(this, it) }
  private val rightLineController = CellFrameRightLineController(editorCell).also { Disposer.register(this, it) }

  override fun checkAndRebuildInlays() {
    gutterHighlightController.checkAndRebuildInlays()
    rightLineController.checkAndRebuildInlays()
  }
}
