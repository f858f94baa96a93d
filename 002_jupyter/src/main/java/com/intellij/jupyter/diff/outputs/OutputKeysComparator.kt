/*
 * Computes which notebook outputs changed between two or three lists of output keys. Each key is
 * reduced to its `contentForDiffing` value, and those arrays go through the platform's generic
 * diff with no cancellation. The two-list form returns change ranges. The three-list form diffs
 * both outer lists against the middle one and merges the two results into merge ranges.
 */
package com.intellij.jupyter.diff.outputs

import com.intellij.diff.comparison.CancellationChecker
import com.intellij.diff.comparison.ComparisonMergeUtil
import com.intellij.diff.comparison.iterables.DiffIterableUtil
import com.intellij.diff.comparison.iterables.FairDiffIterable
import com.intellij.diff.util.MergeRange
import com.intellij.diff.util.Range
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey

internal object OutputKeysComparator {
  /**
   * Returns the changed ranges between two lists of output keys, compared by their diffing content.
   */
  fun compare(keys1: List<NotebookOutputDataKey>, keys2: List<NotebookOutputDataKey>): List<Range> {
    val content1 = keys1.map { it.contentForDiffing }.toTypedArray()
    val content2 = keys2.map { it.contentForDiffing }.toTypedArray()
    val iterable = DiffIterableUtil.diff(content1, content2, CancellationChecker.EMPTY)
    // `changes()` yields an iterator, which is drained into a list. For example, [a, b] versus [a,
    // c] yields one range covering index 1 on both sides.
    return iterable.changes().asSequence().toList()
  }

  /**
   * Three-way variant: [keys2] is the base both other lists are compared against.
   */
  fun compare(keys1: List<NotebookOutputDataKey>,
              keys2: List<NotebookOutputDataKey>,
              keys3: List<NotebookOutputDataKey>): List<MergeRange> {
    val content1 = keys1.map { it.contentForDiffing }.toTypedArray()
    val content2 = keys2.map { it.contentForDiffing }.toTypedArray()
    val content3 = keys3.map { it.contentForDiffing }.toTypedArray()

    // The base `content2` is the first argument in both diffs, so both iterables share the same
    // left side, as the merge step needs.
    val iterable1: FairDiffIterable = DiffIterableUtil.diff(content2, content1, CancellationChecker.EMPTY)
    val iterable2: FairDiffIterable = DiffIterableUtil.diff(content2, content3, CancellationChecker.EMPTY)
    // Combines the two base-relative diffs into ranges over all three lists; this runs without a
    // cancellation check.
    return ComparisonMergeUtil.buildSimple(iterable1, iterable2, CancellationChecker.EMPTY)
  }
}
