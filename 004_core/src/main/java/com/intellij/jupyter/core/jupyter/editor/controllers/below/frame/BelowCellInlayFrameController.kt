/*
 * Keeps the frame drawn around a cell's below-inlay in step with the cell frame manager's state: a
 * right-and-bottom matte border on the inlay panel, plus a bottom-corner gutter highlighter over
 * the cell's lines. The constructor subscribes to state changes and then paints the border once.
 * The gutter highlighter is built only on a state change or an outside call to
 * updateGutterHighlighter. The highlighter is held here and released in dispose.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below.frame

import com.intellij.jupyter.core.jupyter.editor.controllers.below.BelowCellInlayController
import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookMarkdownCellCornerGutterLineMarkerRenderer
import com.intellij.notebooks.visualization.NotebookCellInlayControllerUtil
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.providers.frame.EditorCellFrameManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ex.RangeHighlighterEx

import javax.swing.BorderFactory
import javax.swing.border.CompoundBorder

/**
 * This class draws the frame for the bottom inlay of a cell.
 */
internal class BelowCellInlayFrameController(val inlayController: BelowCellInlayController) : Disposable.Default {
  private val editorCell: EditorCell = inlayController.editorCell
  private var frameHighlighter: RangeHighlighterEx? = null
  private val sourcePanel
    get() = inlayController.inlayController.component

  /**
   * Throws IllegalStateException when the cell has no frame manager, so the cell must have one
   * before this controller is constructed.
   */
  private val frameManager: EditorCellFrameManager
    get() = checkNotNull(editorCell.cellFrameManager) { "Frame manager is not inited" }

  init {
    // Passes this controller as the disposable for the subscription, so each state change repaints
    // both the border and the gutter mark.
    frameManager.state.afterChange(this) {
      updateFrameBorder()
      updateGutterHighlighter()
    }
    updateFrameBorder()
  }


  override fun dispose() {
    frameHighlighter?.dispose()
    frameHighlighter = null
  }

  fun updateGutterHighlighter() {
    val state = frameManager.state.get()
    val editor = editorCell.editor
    // A cell without an interval returns early and keeps whatever highlighter it already has.
    val interval = editorCell.intervalOrNull ?: return
    val startOffset = editor.document.getLineStartOffset(interval.lines.first)
    val endOffset = editor.document.getLineEndOffset(interval.lines.last)
    frameHighlighter?.dispose()
    frameHighlighter = with(NotebookCellInlayControllerUtil) {
      inlayController.updateFrameVisibility(
        currentHighlighter = frameHighlighter,
        shouldShow = state.isVisible,
        startOffset = startOffset,
        endOffset = endOffset,
        color = state.color,
        position = NotebookMarkdownCellCornerGutterLineMarkerRenderer.Position.BOTTOM
      )
    }
  }

  private fun updateFrameBorder() {
    val state = frameManager.state.get()
    // When the frame is hidden, the border is still 1px on the right and bottom but painted in the
    // panel background, so the insets stay the same and the content does not shift between states.
    val frameBorder = if (state.isVisible) {
      BorderFactory.createMatteBorder(0, 0, 1, 1, state.color)
    }
    else {
      BorderFactory.createMatteBorder(0, 0, 1, 1, sourcePanel.background)
    }

    // Assumes the panel already has a CompoundBorder and throws ClassCastException otherwise; only
    // the outer border is swapped, and the inner one is kept.
    val borderWrapper = sourcePanel.border as CompoundBorder
    sourcePanel.border = BorderFactory.createCompoundBorder(frameBorder, borderWrapper.insideBorder)
    sourcePanel.repaint()
  }
}
