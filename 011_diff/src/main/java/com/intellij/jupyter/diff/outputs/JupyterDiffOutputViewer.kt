package com.intellij.jupyter.diff.outputs

import com.intellij.diff.util.MergeRange
import com.intellij.diff.util.Range
import com.intellij.diff.util.Side
import com.intellij.diff.util.TextDiffType
import com.intellij.diff.util.ThreeSide
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

/**
 * Compares the outputs of the notebooks shown in a diff viewer and colours the output components that
 * changed. Outputs are compared by their data keys ([DataExtractor]), as one flat list per notebook in
 * cell order; the ranges found index both that list and the list of output components.
 */
class JupyterDiffOutputViewer {
  private val outputComponents = mutableMapOf<Editor, List<JComponent>>()
  /**
   * Only one of changes and mergeChanges holds ranges at a time: each load empties the other.
   */
  private var changes: List<Range> = emptyList()
  private var mergeChanges: List<MergeRange> = emptyList()

  /** No output changed in the last comparison. */
  val isOutputDiffChangesEmpty: Boolean
    get() = changes.isEmpty() && mergeChanges.isEmpty()

  /**
   * Counts changed ranges, not outputs; one range may cover several outputs.
   */
  fun getOutputChangesCount(): Int = changes.size + mergeChanges.size

  fun loadOutputComponents(editors: Array<Editor>) {
    // Components from an earlier load are dropped; an editor not passed here gets no highlighting
    // from the range methods.
    outputComponents.clear()
    for (editor in editors) {
      outputComponents[editor] = collectOutputComponents(editor)
    }
  }

  fun loadOutputKeysDifferences(editor1: Editor, editor2: Editor) {
    changes = OutputKeysComparator.compare(DataExtractor.getOutputDataKeys(editor1), DataExtractor.getOutputDataKeys(editor2))
    mergeChanges = emptyList()
  }

  fun loadOutputKeysDifferences(editor1: Editor, editor2: Editor, editor3: Editor) {
    mergeChanges = OutputKeysComparator.compare(DataExtractor.getOutputDataKeys(editor1),
                                                DataExtractor.getOutputDataKeys(editor2),
                                                DataExtractor.getOutputDataKeys(editor3))
    changes = emptyList()
  }

  fun highlightChangedOutputs(editor1: Editor, editor2: Editor) {
    for (range in changes) {
      // Range indexes are positions in the flat output list, not document lines.
      componentsOf(editor1, range.start1, range.end1).forEach { DiffPainter.paintDiffComponentTwoSide(it, editor1, Side.LEFT) }
      componentsOf(editor2, range.start2, range.end2).forEach { DiffPainter.paintDiffComponentTwoSide(it, editor2, Side.RIGHT) }
    }
  }

  fun highlightChangedOutputs(editor1: Editor, editor2: Editor, editor3: Editor) {
    for (range in mergeChanges) {
      componentsOf(editor1, range.start1, range.end1).forEach { DiffPainter.paintDiffComponentThreeSide(it, editor1, ThreeSide.LEFT) }
      componentsOf(editor2, range.start2, range.end2).forEach { DiffPainter.paintDiffComponentThreeSide(it, editor2, ThreeSide.BASE) }
      componentsOf(editor3, range.start3, range.end3).forEach { DiffPainter.paintDiffComponentThreeSide(it, editor3, ThreeSide.RIGHT) }
    }
  }

  /** A notebook that only one side has: all its outputs were inserted. */
  fun highlightOutputsInsert(editor: Editor) {
    // The components are collected afresh here, so loadOutputComponents is not needed first.
    DiffPainter.paintAllComponents(collectOutputComponents(editor), editor, TextDiffType.INSERTED)
  }

  /** A notebook that only one side has: all its outputs were deleted. */
  fun highlightOutputsDelete(editor: Editor) {
    DiffPainter.paintAllComponents(collectOutputComponents(editor), editor, TextDiffType.DELETED)
  }

  private fun componentsOf(editor: Editor, start: Int, end: Int): List<JComponent> {
    val components = outputComponents[editor] ?: return emptyList()
    // Indexes past the end are clipped. For example, range 3..6 over 4 components gives only
    // component 3, and a range that lies wholly past the end gives an empty list.
    return components.subList(start.coerceAtMost(components.size), end.coerceAtMost(components.size))
  }

  /** The output components of the cells that have outputs, in cell order. */
  private fun collectOutputComponents(editor: Editor): List<JComponent> {
    val cells = NotebookCellInlayManager.get(editor)?.cells ?: return emptyList()
    // Only cells whose interval ordinal has an output interval contribute; a cell with no view
    // adds nothing.
    val outputCells = DataExtractor.getOutputIntervals(editor).map { it.ordinal }.toSet()
    return cells.filter { it.interval.ordinal in outputCells }.flatMap { it.view?.outputComponents.orEmpty() }
  }
}
