package com.intellij.jupyter.diff.util

import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.fragments.LineFragmentImpl
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Document

/**
 * Adjusts the line fragments of a Myers line diff to the cells of the notebooks. Where equal lines
 * can be matched either way, the diff may report an inserted or deleted cell as starting inside its
 * neighbour (the neighbour's last lines plus the cell's own marker line). Such a pure insertion or
 * deletion is slid, over the equal lines around it, to start at a cell boundary, so it covers whole
 * cells. Documents without cell lines keep their fragments.
 */
class JupyterMyersDiffPostProcessor {
  fun adjustLineFragments(fragments: List<LineFragment>?, document1: Document, document2: Document): List<LineFragment>? {
    // Null stays null.
    if (fragments == null) return null
    // Both documents need cell lines, since boundaries are looked up on both sides.
    if (!NotebookCellLines.hasSupport(document1) || !NotebookCellLines.hasSupport(document2)) return fragments
    val cellStarts1 = cellStartLines(document1)
    val cellStarts2 = cellStartLines(document2)

    val result = ArrayList<LineFragment>(fragments.size)
    for ((index, fragment) in fragments.withIndex()) {
      // The previous fragment is taken from result, so its shifted position bounds this one; next
      // is still unshifted.
      val previous = result.lastOrNull()
      val next = fragments.getOrNull(index + 1)
      // A fragment empty on one side is a pure insertion or deletion, so only the other side's
      // lines are searched. The limits are the equal-line gaps to the neighbours, taking the
      // smaller of both sides so the two sides stay aligned. A fragment empty on both sides gets 0
      // from findShift.
      val shift = when {
        fragment.startLine1 == fragment.endLine1 ->
          findShift(lines(document2), fragment.startLine2, fragment.endLine2, cellStarts2,
                    minOf(fragment.startLine2 - (previous?.endLine2 ?: 0), fragment.startLine1 - (previous?.endLine1 ?: 0)),
                    minOf((next?.startLine2 ?: lineCount(document2)) - fragment.endLine2, (next?.startLine1 ?: lineCount(document1)) - fragment.endLine1))
        fragment.startLine2 == fragment.endLine2 ->
          findShift(lines(document1), fragment.startLine1, fragment.endLine1, cellStarts1,
                    minOf(fragment.startLine1 - (previous?.endLine1 ?: 0), fragment.startLine2 - (previous?.endLine2 ?: 0)),
                    minOf((next?.startLine1 ?: lineCount(document1)) - fragment.endLine1, (next?.startLine2 ?: lineCount(document2)) - fragment.endLine2))
        else -> 0
      }
      // The same shift applies to both sides: moving over equal lines keeps the matched lines
      // matched.
      result.add(if (shift == 0) fragment else shifted(fragment, shift, document1, document2))
    }
    return result
  }

  /**
   * How far the block [start, end) of [lines] can be moved (negative: up) over equal lines, within
   * [maxUp] and [maxDown] lines, to start at a cell boundary; 0 when it already does or can't.
   */
  private fun findShift(lines: List<String>, start: Int, end: Int, cellStarts: Set<Int>, maxUp: Int, maxDown: Int): Int {
    if (start == end || start in cellStarts) return 0
    var up = 0
    while (up < maxUp && start - up - 1 >= 0 && lines[start - up - 1] == lines[end - up - 1]) {
      up++
      if (start - up in cellStarts) return -up
    }
    var down = 0
    // Slide down by one while the block's first line equals the line just below it.
    while (down < maxDown && end + down < lines.size && lines[start + down] == lines[end + down]) {
      down++
      if (start + down in cellStarts) return down
    }
    return 0
  }

  private fun shifted(fragment: LineFragment, shift: Int, document1: Document, document2: Document): LineFragment {
    val startLine1 = fragment.startLine1 + shift
    val endLine1 = fragment.endLine1 + shift
    val startLine2 = fragment.startLine2 + shift
    val endLine2 = fragment.endLine2 + shift
    return LineFragmentImpl(startLine1, endLine1, startLine2, endLine2,
                            lineStartOffset(document1, startLine1), lineStartOffset(document1, endLine1),
                            lineStartOffset(document2, startLine2), lineStartOffset(document2, endLine2))
  }

  private fun cellStartLines(document: Document): Set<Int> =
    NotebookCellLines.get(document).intervals.mapTo(HashSet()) { it.lines.first }

  /**
   * Lines are split on "\n" only, so these indices match the document's line numbers.
   */
  private fun lines(document: Document): List<String> = document.text.split("\n")

  private fun lineCount(document: Document): Int = lines(document).size

  /**
   * An end line just past the last line maps to the end of the text.
   */
  private fun lineStartOffset(document: Document, line: Int): Int =
    if (line < document.lineCount) document.getLineStartOffset(line) else document.textLength
}
