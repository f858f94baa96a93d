/*
 * Draws an execution count as bracketed text placed against the right side of the gutter. Nothing
 * is drawn in diff editors or when the notebook appearance hides output execution counts.
 */
@file:JvmName("JupyterExecutionCountGutterPainterKt")

package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.ui.visualization.notebookAppearance
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.view.FontLayoutService
import java.awt.Graphics
import kotlin.math.max

fun paintExecutionCountOutGutter(editor: EditorImpl, executionCount: Int, g: Graphics, rWidth: Int, yTop: Int) {
  val appearance = editor.notebookAppearance
  if (editor.editorKind == EditorKind.DIFF || !appearance.shouldShowOutExecutionCounts()) {
    return
  }

  val text = "[${executionCount}]"

  val defInlineFont = editor.colorsScheme.getFont(EditorFontType.PLAIN)
  // One point smaller than the editor's plain font and never below 1, so a 13-point font becomes
  // 12.
  g.font = defInlineFont.deriveFont(max(1.0f, defInlineFont.size2D - 1))

  // The x position is the gutter width minus the text width, the line-number margin, the left
  // border and the execution-count padding.
  val coordinateToTheLeft =
    rWidth - FontLayoutService.getInstance().stringWidth(g.fontMetrics, text) -
    appearance.LINE_NUMBERS_MARGIN -
    appearance.leftBorderWidth -
    appearance.EXTRA_PADDING_EXECUTION_COUNT

  g.color = appearance.getGutterOutputExecutionCountForegroundColor(editor.colorsScheme)
  // Adding the ascent turns yTop into a baseline, so the top of the text lines up with yTop.
  g.drawString(text, coordinateToTheLeft, yTop + editor.ascent)
}
