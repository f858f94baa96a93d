/*
 * Paints a strip in the gutter beside the inlay below a cell. The strip spans the inlay's vertical
 * bounds and is filled with the code-cell background colour. It is inset further in diff editors.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below

import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookLineMarkerRenderer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import java.awt.Graphics
import java.awt.Rectangle
import kotlin.ranges.IntRange

class NotebookBelowCellCellGutterLineMarkerRenderer(private val highlighter: RangeHighlighter, inlayId: Long) : NotebookLineMarkerRenderer(inlayId) {

  override fun paint(editor: Editor, g: Graphics, r: Rectangle) {
    editor as EditorImpl
    // These are the document lines covered by the highlighter, from its start offset to its end
    // offset.
    val lines = IntRange(
      editor.document.getLineNumber(highlighter.startOffset),
      editor.document.getLineNumber(highlighter.endOffset)
    )
    // If the inlay has no bounds for these lines, nothing is painted.
    val inlayBounds = getInlayBounds(editor, lines) ?: return
    val top = inlayBounds.y
    val height = inlayBounds.height
    val presentationModeMasking = false
    // With the flag false, the offset is 6 and the second branch below is taken.
    val diffViewOffset = if (presentationModeMasking) 3 else 6

    val appearance = NotebookUtil.getNotebookAppearance(editor)
    val cellSides = appearance.leftBorderWidth
    val gutterWidth = editor.gutterComponentEx.getWidth()

    val (x, width, color) = if (presentationModeMasking) {
      Triple(r.x + cellSides, r.width - cellSides - gutterWidth, appearance.codeCellBackgroundColor.get())
    }
    else {
      // The strip hugs the right edge of the gutter rectangle and is as wide as the left border,
      // e.g. r.width 60 with cellSides 10 gives x 50 and width 10.
      Triple(r.width - cellSides, cellSides, appearance.codeCellBackgroundColor.get())
    }

    g.color = color
    // In diff editors the strip moves right and narrows by the offset, e.g. x 50 and width 10
    // become 56 and 4.
    if (editor.editorKind == EditorKind.DIFF) {
      g.fillRect(x + diffViewOffset, top, width - diffViewOffset, height)
    }
    else {
      g.fillRect(x, top, width, height)
    }
  }
}
