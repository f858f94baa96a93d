// Stand-in for the host's gutter painter of a notebook cell, tied to the inlay with the given id.
package com.intellij.notebooks.ui.visualization.markerRenderers

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import java.awt.Rectangle

abstract class NotebookLineMarkerRenderer(val inlayId: Long? = null) : LineMarkerRenderer {
  /** The bounds of the block inlay placed on one of [lines], or null when there is none; the stand-in host has no inlay model, so there is none. */
  protected fun getInlayBounds(editor: Editor, lines: IntRange): Rectangle? = null
}
