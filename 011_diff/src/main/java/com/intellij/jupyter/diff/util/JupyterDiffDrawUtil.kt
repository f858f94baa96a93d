/*
 * Draws diff highlighting for notebook editors, where lines may sit inside guarded blocks and
 * cells are separated by extra spacing. JupyterLineHighlighterBuilder.done adds a range
 * highlighter over the changed lines, with background, stripe and gutter rendering. It then adds
 * separator lines through JupyterLineMarkerBuilder, choosing line and placement from whether the
 * range is empty and how its start line relates to a guarded block.
 * determineLineGuardedBlockRelation supplies that relation, which getGutterMarkerPaintRange also
 * uses with lineToY to place gutter markers in pixels. Layers are a base value plus layerPriority
 * times a fixed step.
 */
package com.intellij.jupyter.diff.util

import com.intellij.codeInsight.folding.impl.FoldingUtil
import com.intellij.diff.util.DiffDrawUtil
import com.intellij.diff.util.DiffUtil
import com.intellij.diff.util.TextDiffType
import com.intellij.notebooks.ui.visualization.NotebookUtil.getJupyterCellSpacing
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.intellij.openapi.editor.markup.LineSeparatorRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.SeparatorPlacement
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.util.DocumentUtil
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D

object JupyterDiffDrawUtil {
  /**
   * Stripe highlighters use this layer, just below the line-marker layer.
   */
  const val STRIPE_LAYER = 4999
  const val LINE_MARKER_LAYER = 5900

  /**
   * Each unit of layerPriority raises a layer by 5, so priority 1 puts LINE_MARKER_LAYER - 2 at
   * 5903, still below LINE_MARKER_LAYER + 5.
   */
  private const val LAYER_PRIORITY_STEP = 5

  enum class LineGuardedBlockRelation { NOT_INTERSECTING, UPPER_BOUNDARY, LOWER_BOUNDARY, WITHIN }

  fun determineLineGuardedBlockRelation(editor: Editor, lineNumber: Int): LineGuardedBlockRelation {
    val document = editor.document as DocumentEx
    val guardedBlocks = document.getGuardedBlocks()

    // Binary search needs the guarded blocks ordered by position without overlap; the comparator
    // returns 0 when the line falls anywhere between a block's first and last line, and 1 when the
    // block lies after the line.
    val intersectedBlockIndex = guardedBlocks.binarySearch { block ->
      val blockStartLine = document.getLineNumber(block.startOffset)
      val blockEndLine = document.getLineNumber(block.endOffset)
      when {
        lineNumber < blockStartLine -> 1
        lineNumber > blockEndLine -> -1
        else -> 0
      }
    }

    return if (intersectedBlockIndex >= 0) {
      val block = guardedBlocks[intersectedBlockIndex]
      val blockStartLine = document.getLineNumber(block.startOffset)
      val blockEndLine = document.getLineNumber(block.endOffset)
      when (lineNumber) {
        blockStartLine -> LineGuardedBlockRelation.UPPER_BOUNDARY
        in (blockStartLine + 1)..<blockEndLine -> LineGuardedBlockRelation.WITHIN
        blockEndLine -> LineGuardedBlockRelation.LOWER_BOUNDARY
        else -> LineGuardedBlockRelation.NOT_INTERSECTING
      }
    } else {
      LineGuardedBlockRelation.NOT_INTERSECTING
    }
  }

  /**
   * Returns the top (lineStart) or bottom pixel of a document line; lines past the end extend from
   * the last position by whole line heights.
   */
  private fun lineToY(editor: Editor, line: Int, lineStart: Boolean, includeInlays: Boolean): Int {
    // Negative lines clamp to the top of the editor.
    if (line < 0) return 0

    val document = editor.document
    if (line >= DiffUtil.getLineCount(document)) {
      val y = editor.logicalPositionToXY(editor.offsetToLogicalPosition(document.textLength)).y
      return y + editor.lineHeight * (line - DiffUtil.getLineCount(document) + if (lineStart) 0 else 1)
    }

    if (lineStart) {
      val visualLine = editor.offsetToVisualPosition(document.getLineStartOffset(line), false, false).line
      val inlay = if (includeInlays) EditorUtil.getInlaysHeight(editor, visualLine, true) else 0
      // Inlays above the line are subtracted so the top includes them.
      return editor.visualLineToY(visualLine) - inlay
    }
    else {
      val visualLine = editor.offsetToVisualPosition(document.getLineEndOffset(line), true, true).line
      val inlay = if (includeInlays) EditorUtil.getInlaysHeight(editor, visualLine, false) else 1
      // Without inlays the bottom is pushed 1 pixel past the line height.
      return editor.visualLineToY(visualLine) + editor.lineHeight + inlay
    }
  }

  /**
   * @see DiffDrawUtil.drawChunkBorderLine
   */
  fun drawChunkBorderLine(g: Graphics2D, x1: Int, x2: Int, y: Int, color: Color, doubleLine: Boolean, dottedLine: Boolean) {
    DiffDrawUtil.drawChunkBorderLine(g, x1, x2, y, color, doubleLine, dottedLine)
  }

  /**
   * Computes the layer value for rendering based on the base layer and layer priority.
   *
   * @param layer The base layer to which the priority offset will be applied.
   * @param layerPriority The priority offset, multiplied by a predefined step.
   * @return The computed layer value, adjusted by the priority offset.
   */
  fun getLayer(layer: Int, layerPriority: Int): Int {
    return layer + layerPriority * LAYER_PRIORITY_STEP
  }

  /**
   * @see DiffDrawUtil.getStripeTextAttributes
   */
  fun getStripeTextAttributes(type: TextDiffType, editor: Editor): TextAttributes {
    return DiffDrawUtil.DiffStripeMarkerTextAttributes(type, editor)
  }

  /**
   * @see DiffDrawUtil.getTextAttributes
   */
  fun getTextAttributes(type: TextDiffType, editor: Editor?, background: DiffDrawUtil.BackgroundType): TextAttributes? {
    // A NONE background yields no attributes, so the range gets no fill.
    if (background === DiffDrawUtil.BackgroundType.NONE) return null
    return DiffDrawUtil.DiffTextAttributes(background, type, editor)
  }

  /**
   * @see DiffDrawUtil.getGutterMarkerPaintRange
   */
  fun getGutterMarkerPaintRange(editor: Editor, startLine: Int, endLine: Int): DiffDrawUtil.MarkerRange {
    // y1 equals y2 for an empty range, which marks an insertion point rather than a band.
    var y1 = 0
    var y2 = 0

    val status = determineLineGuardedBlockRelation(editor, startLine)
    if (startLine == endLine) {
      if (startLine == 0) {
        y1 = lineToY(editor, 0, true, true) + 1
      } else if (status == LineGuardedBlockRelation.NOT_INTERSECTING) {
        y1 = lineToY(editor, startLine - 1, false, true)
      }
      else
        when (status) {
          // Inside a guarded block the point is lifted by the cell spacing above the line.
          LineGuardedBlockRelation.WITHIN -> y1 = lineToY(editor, startLine, true, true) - editor.getJupyterCellSpacing()

          // At a block's last line the point is 1 pixel under that line's top; the remaining case,
          // a block's first line, uses 1 pixel under the previous line's bottom.
          LineGuardedBlockRelation.LOWER_BOUNDARY -> y1 = lineToY(editor, startLine, true, true) + 1
          else -> y1 = lineToY(editor, startLine - 1, false, true) + 1
        }
      y2 = y1
    }
    else {
      y1 = lineToY(editor, startLine, true, false)
      y2 = lineToY(editor, endLine - 1, false, false)
    }

    return DiffDrawUtil.MarkerRange(y1, y2)
  }

  /**
   * Draws a diff border across the visible width; the resolved flag is passed as the dotted-line
   * argument.
   */
  class DiffDefaultBorderRenderer(
    private val parentHighlighter: RangeHighlighter?,
    private val editor: Editor,
    private val placement: SeparatorPlacement,
    private val type: TextDiffType,
    private val doubleLine: Boolean,
    private val resolved: Boolean,
  ) : LineSeparatorRenderer {
    override fun drawLine(g: Graphics, x1: Int, x2: Int, y: Int) {
      // Nothing is drawn while the parent highlighter lies inside a collapsed fold.
      if (parentHighlighter != null && FoldingUtil.isHighlighterFolded(editor, parentHighlighter)) return

      val clip = g.clipBounds
      // The right end comes from the clip, so the given x2 is ignored and the line reaches the
      // visible edge.
      val x2 = clip.x + clip.width
      // TOP separators move down 1 pixel.
      val y = if (placement == SeparatorPlacement.TOP) y + 1 else y

      drawChunkBorderLine(g as Graphics2D, x1, x2, y, type.getColor(editor), doubleLine, resolved)
    }
  }

  /**
   * Draws a border shifted upward by the notebook cell spacing, with no fold check.
   */
  private class AboveJupyterFoldDiffBorderRenderer(
    private val myEditor: Editor,
    private val myPlacement: SeparatorPlacement,
    private val myType: TextDiffType,
    private val myDoubleLine: Boolean,
    private val myResolved: Boolean
  ) : LineSeparatorRenderer {
    override fun drawLine(g: Graphics, x1: Int, x2: Int, y: Int) {
      val clip = (g as Graphics2D).clipBounds
      val x2 = clip.x + clip.width
      var y = y - myEditor.getJupyterCellSpacing()
      // Example: spacing 8 and y 100 gives 92 for TOP and 85 for BOTTOM.
      if (myPlacement == SeparatorPlacement.BOTTOM) y -= myEditor.getJupyterCellSpacing() - 1

      DiffDrawUtil.drawChunkBorderLine(g, x1, x2, y, myType.getColor(myEditor), myDoubleLine, myResolved)
    }
  }

  /**
   * Collects flags through chained with* calls, then done() adds all highlighters to the editor's
   * markup model in one pass; endLine is exclusive.
   */
  class JupyterLineHighlighterBuilder(private val editor: Editor, private val startLine: Int, private val endLine: Int, private val type: TextDiffType) {
    private var ignored = false
    private var resolved = false
    private var excludedInEditor = false
    private var excludedInGutter = false

    private var hideWithoutLineNumbers = false
    private var hideStripeMarkers = false
    private var hideGutterMarkers = false

    private var alignedSides = false

    private var layerPriority = 0

    private var fixedEditorMode: DiffDrawUtil.PaintMode? = null
    private var fixedGutterMode: DiffDrawUtil.PaintMode? = null

    fun withIgnored(ignored: Boolean): JupyterLineHighlighterBuilder {
      this.ignored = ignored
      return this
    }

    fun withExcludedInEditor(excluded: Boolean): JupyterLineHighlighterBuilder {
      excludedInEditor = excluded
      return this
    }

    fun withExcludedInGutter(excluded: Boolean): JupyterLineHighlighterBuilder {
      excludedInGutter = excluded
      return this
    }

    fun withAlignedSides(aligned: Boolean): JupyterLineHighlighterBuilder {
      alignedSides = aligned
      return this
    }

    /**
     * Later assignments win: excludedInEditor overrides ignored, resolved overrides both, and a
     * fixed mode overrides everything.
     */
    fun done(): List<RangeHighlighter> {
      val highlighters: MutableList<RangeHighlighter> = ArrayList()
      var editorMode = DiffDrawUtil.PaintMode.DEFAULT
      var gutterMode = DiffDrawUtil.PaintMode.DEFAULT
      if (ignored) editorMode = DiffDrawUtil.PaintMode.IGNORED
      if (excludedInEditor) editorMode = DiffDrawUtil.PaintMode.EXCLUDED_EDITOR
      if (excludedInGutter) gutterMode = DiffDrawUtil.PaintMode.EXCLUDED_GUTTER
      if (resolved) {
        editorMode = DiffDrawUtil.PaintMode.RESOLVED
        gutterMode = DiffDrawUtil.PaintMode.RESOLVED
      }
      fixedEditorMode?.let { editorMode = it }
      fixedGutterMode?.let { gutterMode = it }

      val isEmptyRange = startLine == endLine
      val isFirstLine = startLine == 0
      val status = determineLineGuardedBlockRelation(editor, startLine)
      // True when the range reaches the end of the document.
      val isLastLine = endLine == DiffUtil.getLineCount(editor.document)

      val offsets = DiffUtil.getLinesRange(editor.document, startLine, endLine)
      val start = offsets.startOffset
      val end = offsets.endOffset

      // Empty ranges get no background, only separator lines.
      val attributes = if (isEmptyRange) null
      else JupyterDiffDrawUtil.getTextAttributes(type, editor, editorMode.background)
      val stripeAttributes = if (hideStripeMarkers
                                 || editorMode.background === DiffDrawUtil.BackgroundType.NONE
      ) null
      else getStripeTextAttributes(type, editor)
      val dottedLine = editorMode.border === DiffDrawUtil.BorderType.DOTTED
      // Main highlighter sits 2 below LINE_MARKER_LAYER at the same priority, so separator markers
      // draw above it.
      val highlighter = editor.markupModel.addRangeHighlighter(
        start,
        end,
        getLayer(LINE_MARKER_LAYER - 2, layerPriority),
        attributes,
        HighlighterTargetArea.LINES_IN_RANGE)
      highlighters.add(highlighter)

      if (!hideGutterMarkers) {
        highlighter.setLineMarkerRenderer(JupyterDiffLineMarkerRenderer(highlighter, type, editorMode, gutterMode, hideWithoutLineNumbers, isEmptyRange, isFirstLine, isLastLine, alignedSides))
      }

      // An empty range draws one double separator at the insertion point; aligned sides suppress
      // all separators.
      if (isEmptyRange && !alignedSides) {
        val builder: JupyterLineMarkerBuilder
        if (isFirstLine) {
          builder = JupyterLineMarkerBuilder(editor, 0, SeparatorPlacement.TOP, layerPriority)
            .withDefaultRenderer(type, true, dottedLine, highlighter)
        } else if (status != LineGuardedBlockRelation.NOT_INTERSECTING) {
          when (status) {
            // At a guarded block's first line the shifted renderer draws below that line.
            LineGuardedBlockRelation.UPPER_BOUNDARY -> {
              builder =
                JupyterLineMarkerBuilder(editor, startLine, SeparatorPlacement.BOTTOM, layerPriority)
                  .withJupyterRenderer(type, true, dottedLine)
            }
            // Inside a block the shifted renderer draws above the start line.
            LineGuardedBlockRelation.WITHIN -> {
              builder =
                JupyterLineMarkerBuilder(editor, startLine, SeparatorPlacement.TOP, layerPriority).withJupyterRenderer(type, true, dottedLine)
            }
            // At a block's last line a normal separator goes above it, and it hides when the main
            // highlighter is folded.
            LineGuardedBlockRelation.LOWER_BOUNDARY -> {
              builder =
                JupyterLineMarkerBuilder(editor, startLine, SeparatorPlacement.TOP, layerPriority)
                  .withDefaultRenderer(type, true, dottedLine, highlighter)
            }
            else -> {
              builder = JupyterLineMarkerBuilder(editor, startLine - 1, SeparatorPlacement.BOTTOM, layerPriority)
                .withDefaultRenderer(type, true, dottedLine, highlighter)
            }
          }
        } else {
          // Outside guarded blocks the separator goes below the previous line.
          builder = JupyterLineMarkerBuilder(editor, startLine - 1, SeparatorPlacement.BOTTOM, layerPriority)
            .withDefaultRenderer(type, true, dottedLine, highlighter)
        }
        highlighters.addAll(builder.done())
      }
      else if (editorMode.border !== DiffDrawUtil.BorderType.NONE && !alignedSides) {
        val firstLineBuilder = JupyterLineMarkerBuilder(editor, startLine, SeparatorPlacement.TOP, layerPriority)
          .withDefaultRenderer(type, false, dottedLine, highlighter)
        val secondLineBuilder = JupyterLineMarkerBuilder(editor, endLine - 1, SeparatorPlacement.BOTTOM, layerPriority)
          .withDefaultRenderer(type, false, dottedLine, highlighter)
        highlighters.addAll(firstLineBuilder.done())
        highlighters.addAll(secondLineBuilder.done())
      }

      // Stripe marker is skipped when hidden or when the editor mode has no background.
      if (stripeAttributes != null) {
        highlighters.add(editor.markupModel
                           .addRangeHighlighter(start, end, STRIPE_LAYER, stripeAttributes, HighlighterTargetArea.LINES_IN_RANGE))
      }
      return highlighters
    }
  }

  /**
   * Adds a zero-length highlighter as soon as it is constructed, so it enters the markup model
   * even if done() is never called.
   */
  class JupyterLineMarkerBuilder(
    private val editor: Editor,
    line: Int,
    private val placement: SeparatorPlacement,
    layerPriority: Int = 0,
  ) {
    private val offset: Int

    private val highlighter: RangeHighlighter

    private var lineRenderer: LineSeparatorRenderer? = null
    private var gutterRenderer: LineMarkerRenderer? = null
    private var stripeAttributes: TextAttributes? = null

    init {
      // Anchoring at the first non-space character keeps the marker on the requested line.
      this.offset = DocumentUtil.getFirstNonSpaceCharOffset(this.editor.document, line)
      this.highlighter = this.editor.markupModel.addRangeHighlighter(null, this.offset, this.offset, getLayer(LINE_MARKER_LAYER, layerPriority), HighlighterTargetArea.LINES_IN_RANGE)
    }

    fun withRenderer(lineRenderer: LineSeparatorRenderer?): JupyterLineMarkerBuilder {
      this.lineRenderer = lineRenderer
      return this
    }

    fun withDefaultRenderer(type: TextDiffType, doubleLine: Boolean, dottedLine: Boolean, parentHighlighter: RangeHighlighter?): JupyterLineMarkerBuilder {
      // Fold checks use the parent highlighter when given, otherwise this marker's own
      // highlighter.
      val highlighter = parentHighlighter ?: this.highlighter
      return withRenderer(DiffDefaultBorderRenderer(highlighter, this.editor, this.placement, type, doubleLine, dottedLine))
    }

    fun withJupyterRenderer(type: TextDiffType, doubleLine: Boolean, dottedLine: Boolean): JupyterLineMarkerBuilder {
      return withRenderer(AboveJupyterFoldDiffBorderRenderer(editor, this.placement, type, doubleLine, dottedLine))
    }

    /**
     * Applies placement and renderers to the highlighter made at construction; a stripe
     * highlighter at the same offset is added only when stripe attributes are set.
     */
    fun done(): List<RangeHighlighter> {
      highlighter.lineSeparatorPlacement = placement
      highlighter.lineSeparatorRenderer = lineRenderer
      highlighter.lineMarkerRenderer = gutterRenderer

      if (stripeAttributes == null) return listOf(highlighter)

      val stripeHighlighter = this.editor.markupModel.addRangeHighlighter(offset, offset, STRIPE_LAYER, stripeAttributes, HighlighterTargetArea.LINES_IN_RANGE)

      return listOf(highlighter, stripeHighlighter)
    }

  }
}
