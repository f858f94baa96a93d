/*
 * Builds the controller for the area below a notebook cell. It creates a panel controller and puts
 * that panel's component into a self-updating inlay placed below the cell. The inlay's gutter is
 * painted with the panel's background. Both child controllers are registered with Disposer under
 * this one, so disposing it disposes them, and rebuild requests go straight to the inlay
 * controller.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below

import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookLineMarkerRenderer
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.controllers.selfUpdate.common.NotebookCellSelfInlayController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.editor.ex.RangeHighlighterEx

internal class BelowCellInlayController(val editorCell: EditorCell) : SelfManagedCellController {
  private val editor: EditorImpl = editorCell.editor
  /**
   * Declared before inlayController on purpose, because property initializers run in order and the
   * inlay controller needs panelController.component.
   */
  private val panelController = NotebookBelowCellPanelController(editorCell).also { Disposer.register(this, it) }

  val inlayController = object : NotebookCellSelfInlayController(editorCell, panelController.component) {
    // The layer and priority are read from the notebook appearance once, when the controller is
    // built.
    override val gutterHighlighterLayer: Int = NotebookUtil.getNotebookAppearance(editor).cellBackgroundHighlightLayer
    override val showAbove: Boolean = false
    override val inlayPriority: Int = NotebookUtil.getNotebookAppearance(editor).cellInputInlaysPriority

    // The renderer keeps the inlay reference that is current when the highlighter is created.
    override fun createLineMarkerRender(createdHighlighter: RangeHighlighterEx): NotebookLineMarkerRenderer =
      NotebookCellGutterBackgroundRender(
        inlay = inlay,
        backgroundColorComponent = panelController.component,
      )
  }.also { Disposer.register(this, it) }

  override fun checkAndRebuildInlays() {
    inlayController.checkAndRebuildInlays()
  }
}
