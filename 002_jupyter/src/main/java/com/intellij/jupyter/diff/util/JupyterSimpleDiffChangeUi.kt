/*
 * Draws a single change in the two-side Jupyter viewer. It builds line highlighters, places the
 * gutter operation, and draws the divider between the editors. The highlighter and the divider
 * both switch on the viewer's needAlignChanges, so aligned and excludable rendering stay
 * consistent for each change.
 */
package com.intellij.jupyter.diff.util

import com.intellij.diff.tools.simple.SimpleDiffChange
import com.intellij.diff.tools.simple.SimpleDiffChangeUi
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.util.DiffGutterOperation
import com.intellij.diff.util.Side

class JupyterSimpleDiffChangeUi(viewer: SimpleDiffViewer, change: SimpleDiffChange) : SimpleDiffChangeUi(viewer, change) {
  override fun createHighlighter(side: Side) {
    val editor = myViewer.getEditor(side)

    val type = myChange.diffType
    val startLine = myChange.getStartLine(side)
    val endLine = myChange.getEndLine(side)

    // The range is marked ignored whenever the fragment carries inner fragments.
    val ignored = myChange.fragment.innerFragments != null
    val alignedSides = myViewer.needAlignChanges()

    // The skipped state marks the editor, while the excluded state marks only the gutter.
    myHighlighters.addAll(
      JupyterDiffDrawUtil.JupyterLineHighlighterBuilder(editor, startLine, endLine, type)
        .withIgnored(ignored)
        .withExcludedInEditor(myChange.isSkipped)
        .withExcludedInGutter(myChange.isExcluded)
        .withAlignedSides(alignedSides)
        .done()
    )
  }

  override fun createOperation(side: Side, builder: DiffGutterOperation.ModifiersRendererBuilder): DiffGutterOperation {
    val startOffset = side.getStartOffset(myChange.fragment)
    val endOffset = side.getEndOffset(myChange.fragment)
    val editor = myViewer.getEditor(side)
    // Only a collapsed region at the change's start offset moves the operation; otherwise it stays
    // at startOffset.
    val foldRegion = editor.foldingModel.getCollapsedRegionAtOffset(startOffset)
    // Keep the gutter operation outside a collapsed fold region
    val operationOffset = foldRegion?.let {
      val regionStartOffset = it.startOffset
      val regionEndOffset = it.endOffset
      // For a fold spanning 10..50, a change spanning 20..60 goes to 50 and one spanning 20..40
      // goes to 9. A fold starting at 0 clamps to 0.
      return@let if (endOffset > regionEndOffset) regionEndOffset else Math.max(0, regionStartOffset - 1)
    } ?: startOffset

    return DiffGutterOperation.WithModifiers(editor, operationOffset, myViewer.getModifierProvider(), builder)
  }

  /**
   * Returns whatever the handler returns. Aligned mode passes only line ranges and type, while the
   * other mode also passes the excluded and skipped flags.
   */
  fun drawDivider(handler: JupyterDiffDividerDrawUtil.JupyterDividerPaintable.Handler): Boolean {
    val startLine1 = myChange.getStartLine(Side.LEFT)
    val endLine1 = myChange.getEndLine(Side.LEFT)
    val startLine2 = myChange.getStartLine(Side.RIGHT)
    val endLine2 = myChange.getEndLine(Side.RIGHT)
    val type = myChange.diffType

    return if (myViewer.needAlignChanges()) {
      handler.processAligned(startLine1, endLine1, startLine2, endLine2, type)
    }
    else {
      handler.processExcludable(startLine1, endLine1, startLine2, endLine2, type, myChange.isExcluded, myChange.isSkipped)
    }
  }
}
