// Stand-in for the host's helper that shows or hides the frame highlighter beside a cell.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookMarkdownCellCornerGutterLineMarkerRenderer
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.ui.JBColor

object NotebookCellInlayControllerUtil {
  /** Hiding disposes [frameHighlighter] and gives null; showing keeps a still valid one. The stand-in host can't add new frames. */
  fun updateFrameVisibility(controller: NotebookCellInlayController,
                            frameHighlighter: RangeHighlighterEx?,
                            isVisible: Boolean,
                            startOffset: Int,
                            endOffset: Int,
                            color: JBColor,
                            position: NotebookMarkdownCellCornerGutterLineMarkerRenderer.Position): RangeHighlighterEx? {
    if (!isVisible) {
      frameHighlighter?.dispose()
      return null
    }
    if (frameHighlighter != null && frameHighlighter.isValid) return frameHighlighter
    // Unlike the host, which adds a new frame highlighter here, this stub throws, and it ignores
    // the offsets, color and position.
    throw UnsupportedOperationException("stand-in host: no cell frame highlighters")
  }

  @JvmName("updateFrameVisibilityOf")
  fun NotebookCellInlayController.updateFrameVisibility(frameHighlighter: RangeHighlighterEx?,
                                                        isVisible: Boolean,
                                                        startOffset: Int,
                                                        endOffset: Int,
                                                        color: JBColor,
                                                        position: NotebookMarkdownCellCornerGutterLineMarkerRenderer.Position): RangeHighlighterEx? =
    updateFrameVisibility(this, frameHighlighter, isVisible, startOffset, endOffset, color, position)

  /** The same for a self-managed cell controller. */
  @JvmName("updateFrameVisibilityOfSelfManaged")
  fun com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController.updateFrameVisibility(
    currentHighlighter: RangeHighlighterEx?,
    shouldShow: Boolean,
    startOffset: Int,
    endOffset: Int,
    color: java.awt.Color,
    position: NotebookMarkdownCellCornerGutterLineMarkerRenderer.Position,
  ): RangeHighlighterEx? {
    if (!shouldShow) {
      currentHighlighter?.dispose()
      return null
    }
    if (currentHighlighter != null && currentHighlighter.isValid) return currentHighlighter
    // As above, this stub throws where the host would add a new frame highlighter for the offsets,
    // color and position.
    throw UnsupportedOperationException("stand-in host: no cell frame highlighters")
  }
}
