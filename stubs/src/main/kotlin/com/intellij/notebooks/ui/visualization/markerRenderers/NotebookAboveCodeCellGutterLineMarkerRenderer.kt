// Stand-in for the host's gutter painter of the strip above a code cell; the stand-in host has no inlay bounds, so it paints nothing.
package com.intellij.notebooks.ui.visualization.markerRenderers

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.RangeHighlighter
import java.awt.Graphics
import java.awt.Rectangle

class NotebookAboveCodeCellGutterLineMarkerRenderer(val highlighter: RangeHighlighter, inlayId: Long) : NotebookLineMarkerRenderer(inlayId) {
  override fun paint(editor: Editor, g: Graphics, r: Rectangle) {}
}
