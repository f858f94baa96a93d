/*
 * Checks whether a block of lines and its destination both stay inside one notebook cell's content
 * lines, and gives StatementUpDownMover a way to cancel a pending move.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover
import com.intellij.notebooks.visualization.NotebookCellLines

import kotlin.ranges.IntRange

internal fun linesInTheSameCell(
  currentCell: NotebookCellLines.Interval,
  from: IntRange,
  to: Int,
): Boolean {
  val linesCount = from.last + 1 - from.first
  if (from.first < currentCell.firstContentLine) return false
  if (to < currentCell.firstContentLine) return false
  if (from.last > currentCell.lastContentLine) return false
  if (to + linesCount - 1 > currentCell.lastContentLine) return false
  return true
}

/**
 * Turns the move into a no-op by making the destination range equal the source range and disabling
 * reindenting on both ends.
 */
internal fun StatementUpDownMover.MoveInfo.disableMove() {
  toMove2 = toMove
  indentTarget = false
  indentSource = false
}
