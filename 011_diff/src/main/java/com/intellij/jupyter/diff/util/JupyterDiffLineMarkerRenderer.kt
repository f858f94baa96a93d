package com.intellij.jupyter.diff.util

import com.intellij.diff.util.DiffDrawUtil
import com.intellij.diff.util.DiffUtil
import com.intellij.diff.util.TextDiffType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle

/**
 * Gutter mark of a changed range in a notebook diff editor: a filled bar over the changed lines, or a
 * border line where lines were only inserted or deleted on the other side. The bar is placed by
 * [JupyterDiffDrawUtil.getGutterMarkerPaintRange], which knows the gaps between cells.
 */
class JupyterDiffLineMarkerRenderer(
  private val highlighter: RangeHighlighter,
  private val diffType: TextDiffType,
  private val editorMode: DiffDrawUtil.PaintMode,
  private val gutterMode: DiffDrawUtil.PaintMode,
  private val hideWithoutLineNumbers: Boolean,
  private val isEmptyRange: Boolean,
  private val isFirstLine: Boolean,
  private val isLastLine: Boolean,
  private val alignedSides: Boolean,
) : LineMarkerRenderer {
  override fun paint(editor: Editor, g: Graphics, r: Rectangle) {
    // This mark is drawn only while line numbers are shown.
    if (hideWithoutLineNumbers && !editor.settings.isLineNumbersShown) return
    // An empty range of an aligned view has no lines of its own to mark.
    if (isEmptyRange && alignedSides) return

    val document = editor.document
    val startLine = if (isFirstLine && isEmptyRange) 0 else document.getLineNumber(highlighter.startOffset)
    val endLine = when {
      isEmptyRange -> startLine
      // The end is exclusive. A range that reaches the document end runs to the line count, so the
      // last line is covered.
      isLastLine -> DiffUtil.getLineCount(document)
      else -> document.getLineNumber(highlighter.endOffset) + 1
    }
    val range = JupyterDiffDrawUtil.getGutterMarkerPaintRange(editor, startLine, endLine)
    val color = diffType.getColor(editor)
    val dotted = gutterMode.border === DiffDrawUtil.BorderType.DOTTED
    val g2 = g as Graphics2D
    val x2 = r.x + r.width

    // A zero-height range is drawn as one bold border line.
    if (range.y1 == range.y2) {
      JupyterDiffDrawUtil.drawChunkBorderLine(g2, r.x, x2, range.y1, color, true, dotted)
    }
    else if (gutterMode.background === DiffDrawUtil.BackgroundType.NONE) {
      // Excluded or resolved changes are only outlined.
      JupyterDiffDrawUtil.drawChunkBorderLine(g2, r.x, x2, range.y1, color, false, dotted)
      // y2 - 1 keeps the bottom line inside the range.
      JupyterDiffDrawUtil.drawChunkBorderLine(g2, r.x, x2, range.y2 - 1, color, false, dotted)
    }
    else {
      // An IGNORED editor background gets a brighter colour.
      g2.color = if (editorMode.background === DiffDrawUtil.BackgroundType.IGNORED) color.brighter() else color
      g2.fillRect(r.x, range.y1, r.width, range.y2 - range.y1)
    }
  }
}
