/*
 * Draws a cell's execution count as "[n]" right-aligned in the gutter next to an output.
 * paintGutter skips painting when the count is null and shifts the top down by topBorderHeight.
 * The helper also returns early in diff editors or when the notebook appearance hides out-counts;
 * otherwise it sets a slightly smaller editor font, measures the text and subtracts margins from
 * the gutter width to find where to draw it.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.view.FontLayoutService
import java.awt.Graphics
import java.awt.Rectangle
import kotlin.math.max

class JupyterExecutionCountGutterPainter(
  var executionCount: Int?,
  private val topBorderHeight: Int = 0
) : NotebookOutputComponentFactory.GutterPainter {
  override fun paintGutter(editor: EditorImpl, g: Graphics, r: Rectangle) {
    if (executionCount != null) {
      paintExecutionCountOutGutter(editor, executionCount!!, g, r.width, r.y + topBorderHeight)
    }
  }

  private fun paintExecutionCountOutGutter(editor: EditorImpl, executionCount: Int, g: Graphics, rWidth: Int, yTop: Int) {
    val appearance = NotebookUtil.getNotebookAppearance(editor)
    if (editor.editorKind == EditorKind.DIFF || !appearance.shouldShowOutExecutionCounts()) return

    val textOutExecutionCount = "[$executionCount]"
    val font = editor.colorsScheme.getFont(EditorFontType.PLAIN)
    // One point smaller than the scheme font, floored at 1: a 13pt font gives 12pt, and a 1.5pt
    // font gives 1pt.
    g.font = font.deriveFont(max(1f, font.size2D - 1f))
    val textWidth = FontLayoutService.getInstance().stringWidth(g.fontMetrics, textOutExecutionCount)

    // For example, rWidth 100, textWidth 24 and margins totalling 16 put the text start at x = 60.
    val textBlockStart = rWidth - textWidth - appearance.LINE_NUMBERS_MARGIN - appearance.leftBorderWidth - appearance.EXTRA_PADDING_EXECUTION_COUNT
    val gutterOutputExecutionCountForegroundColor = appearance.getGutterOutputExecutionCountForegroundColor(editor.colorsScheme)
    g.color = gutterOutputExecutionCountForegroundColor
    // drawString takes a baseline, so adding the editor ascent aligns the text's top with yTop.
    g.drawString(textOutExecutionCount, textBlockStart, yTop + editor.ascent)
  }
}
