// Stand-in for the host's controller that keeps a gutter highlighter over a cell and paints it with its own renderer.
package com.intellij.notebooks.visualization.controllers.selfUpdate.common

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.LineMarkerRendererEx

abstract class NotebookCellSelfHighlighterController(val editorCell: EditorCell) : Disposable {
  /** The renderer of the cell's gutter highlighter. */
  abstract fun createLineMarkerRender(rangeHighlighter: RangeHighlighterEx): LineMarkerRendererEx

  /** The stand-in host paints no gutter, so there is no highlighter to rebuild. */
  open fun checkAndRebuildInlays() {}

  override fun dispose() {}
}
