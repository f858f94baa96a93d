// Stand-in for the host's controller of one block inlay of a notebook cell that shows a Swing component.
package com.intellij.notebooks.visualization.controllers.selfUpdate.common

import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookLineMarkerRenderer
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import javax.swing.JComponent

abstract class NotebookCellSelfInlayController(val editorCell: EditorCell, val component: JComponent) : SelfManagedCellController {
  open val gutterHighlighterLayer: Int = 0
  open val showAbove: Boolean = true
  open val inlayPriority: Int = 0

  /** The inlay that shows [component], or null while none is shown; the stand-in host has no editor window to place one in. */
  var inlay: Inlay<*>? = null
    protected set

  open fun createLineMarkerRender(createdHighlighter: RangeHighlighterEx): NotebookLineMarkerRenderer? = null

  /** Drops the inlay once its cell is gone. */
  override fun checkAndRebuildInlays() {
    if (editorCell.intervalOrNull == null) dispose()
  }

  override fun dispose() {
    inlay?.dispose()
    inlay = null
  }
}
