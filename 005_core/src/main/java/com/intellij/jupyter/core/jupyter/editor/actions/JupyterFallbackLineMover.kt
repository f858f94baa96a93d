/*
 * Moves lines for Jupyter editors through the platform's statement up/down mechanism, but only
 * when the moved block and its target both stay inside one cell's content lines. checkAvailable
 * adds the Jupyter check to LineMover's own check. beforeMove works out the source block and
 * target line, tests them with linesInTheSameCell, and swaps them itself with
 * swapNeighbourLinesInOneCell. It then always calls disableMove, so the platform's own move does
 * nothing.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.codeInsight.editorActions.moveUpDown.LineMover
import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCell
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/*
 * Only moving lines inside one cell is handled here - in other cases function beforeMove does nothing
 * and calls 'disableMove' to prevent default handling.
 */
internal class JupyterFallbackLineMover : LineMover() {
  override fun checkAvailable(editor: Editor, file: PsiFile, info: StatementUpDownMover.MoveInfo, down: Boolean): Boolean =
    editor.isJupyter && super.checkAvailable(editor, file, info, down)

  override fun beforeMove(editor: Editor, info: StatementUpDownMover.MoveInfo, down: Boolean) {
    val linesToMove = IntRange(info.toMove.startLine, info.toMove.endLine - 1)
    val linesCount = info.toMove.endLine - info.toMove.startLine
    val targetLine = info.toMove2.startLine
    val currentCell = editor.getCell(linesToMove.first)

    if (linesInTheSameCell(currentCell, linesToMove, targetLine))
      if (linesToMove.first < targetLine)
        swapNeighbourLinesInOneCell(editor, currentCell, linesToMove, (linesToMove.last + 1).until(targetLine + linesCount))
      else
        swapNeighbourLinesInOneCell(editor, currentCell, targetLine.until(linesToMove.first), linesToMove)

    // This runs on every path, including after a swap, so the platform never moves or reindents
    // anything on its own. When the lines cross a cell boundary, nothing moves at all.
    info.disableMove()
  }
}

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
 * Makes the destination equal to the source and turns off both reindent steps, so the pending move
 * leaves the document unchanged.
 */
internal fun StatementUpDownMover.MoveInfo.disableMove() {
  toMove2 = toMove
  indentTarget = false
  indentSource = false
}
