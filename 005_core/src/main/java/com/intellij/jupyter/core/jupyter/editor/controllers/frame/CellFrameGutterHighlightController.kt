package com.intellij.jupyter.core.jupyter.editor.controllers.frame

import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookMarkdownCellCornerGutterLineMarkerRenderer
import com.intellij.notebooks.visualization.NotebookCellInlayControllerUtil
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.ex.RangeHighlighterEx

/**
 * Draws the left part of the cell frame as a gutter highlighter over the cell's lines while the
 * frame state is visible, in the frame's color.
 */
class CellFrameGutterHighlightController(val editorCell: EditorCell) : SelfManagedCellController {
  private var frameHighlighter: RangeHighlighterEx? = null

  init {
    // The listener is tied to this controller and ends with it. Without a frame manager nothing is
    // drawn.
    editorCell.cellFrameManager?.state?.afterChange(this) { checkAndRebuildInlays() }
    checkAndRebuildInlays()
  }

  override fun checkAndRebuildInlays() {
    val state = editorCell.cellFrameManager?.state?.get() ?: return
    // A cell without an interval has no lines to span, so the current highlighter is kept.
    val interval = editorCell.intervalOrNull ?: return
    val document = editorCell.editor.document
    // The stored highlighter becomes whatever updateFrameVisibility returns and is passed back on
    // the next call. It spans from the first line's start to the last line's end.
    frameHighlighter = with(NotebookCellInlayControllerUtil) {
      updateFrameVisibility(
        currentHighlighter = frameHighlighter,
        shouldShow = state.isVisible,
        startOffset = document.getLineStartOffset(interval.lines.first),
        endOffset = document.getLineEndOffset(interval.lines.last),
        color = state.color,
        position = NotebookMarkdownCellCornerGutterLineMarkerRenderer.Position.TOP
      )
    }
  }

  override fun dispose() {
    frameHighlighter?.dispose()
    // Cleared so that a later update can't hand a disposed highlighter back.
    frameHighlighter = null
  }
}
