/*
 * Moves Python statements up or down in a Jupyter notebook editor while respecting cell
 * boundaries. checkAvailable lets a PyStatementMover fill the source and destination ranges in
 * info. beforeMove then performs the edit itself through the cell-aware helpers and sets toMove2
 * equal to toMove. The private move finds the single cell that holds the source lines. It either
 * swaps lines inside that cell or, at the cell's edge, calls tryMoveLinesToAnotherCell.
 */
package com.intellij.jupyter.py.editor.actions

import com.intellij.codeInsight.editorActions.moveUpDown.LineMover
import com.intellij.codeInsight.editorActions.moveUpDown.LineRange
import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.core.jupyter.editor.actions.swapNeighbourLinesInOneCell
import com.intellij.jupyter.core.jupyter.editor.actions.tryMoveLinesToAnotherCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCells
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.jetbrains.python.codeInsight.editorActions.moveUpDown.PyStatementMover

internal class JupyterPyStatementMover : LineMover() {
  override fun checkAvailable(editor: Editor, file: PsiFile, info: StatementUpDownMover.MoveInfo, down: Boolean): Boolean {
    // Only applies in Jupyter editors.
    if (!editor.isJupyter) return false

    return mover.checkAvailable(editor, file, info, down)
  }

  override fun beforeMove(editor: Editor, info: StatementUpDownMover.MoveInfo, down: Boolean) {
    // Only MyLineRange sources are handled. A ScopeRange destination is resolved through its
    // anchor, and any other destination is used as a plain line range.
    when (val source = info.toMove) {
      is PyStatementMover.MyLineRange -> when (val dest = info.toMove2) {
        is PyStatementMover.ScopeRange -> moveInScope(editor, source, dest, down)
        else -> move(editor, source, dest, down)
      }
    }

    info.toMove2 = info.toMove
  }

  private val mover = PyStatementMover()

  private fun moveInScope(editor: Editor, source: PyStatementMover.MyLineRange, scopeRange: PyStatementMover.ScopeRange, down: Boolean) {
    val document = editor.document
    // A scope at a different level is not moved here.
    if (scopeRange.isTheSameLevel) {
      val destRange = scopeRange.anchor.textRange
      // Inclusive line span of the anchor element, from the line of its start offset to the line
      // of its end offset.
      val dest = document.getLineNumber(destRange.startOffset)..document.getLineNumber(destRange.endOffset)
      move(editor, source.startLine until source.endLine, dest, down)
    }
  }

  private fun move(editor: Editor, source: PyStatementMover.MyLineRange, dest: LineRange, down: Boolean) {
    // Both ranges become IntRanges that end before endLine.
    move(editor, source.startLine until source.endLine, dest.startLine until dest.endLine, down)
  }

  private fun move(editor: Editor, sourceLines: IntRange, destLines: IntRange, down: Boolean) {
    val notebookCellLines = NotebookCellLines.get(editor)
    // Nothing is moved when the source lines do not lie in exactly one cell.
    val sourceCell = notebookCellLines.getCells(sourceLines).singleOrNull() ?: return
    if (down) {
      // The cell holding the first destination line decides whether the move stays inside the
      // source cell.
      when (val targetCell = notebookCellLines.intervalsIterator(destLines.first).next()) {
        sourceCell -> {
          val shift = destLines.last - sourceLines.last
          swapNeighbourLinesInOneCell(editor, sourceCell, sourceLines, (sourceLines.last + 1)..(sourceLines.last + shift))
        }
        else -> {
          // With the target in another cell, the source first swaps with the rest of its own cell.
          // Only when it already ends the cell do the lines go to another cell.
          if (sourceLines.last < sourceCell.lines.last)
            swapNeighbourLinesInOneCell(editor, sourceCell, sourceLines, sourceLines.last + 1..sourceCell.lines.last)
          else tryMoveLinesToAnotherCell(editor, sourceLines, notebookCellLines, sourceCell, false)
        }
      }
    }
    else {
      when (val targetCell = notebookCellLines.intervalsIterator(destLines.first).next()) {
        sourceCell -> {
          // Upward moves inside the cell do nothing when the destination starts above the cell's
          // first content line.
          if (destLines.first >= targetCell.firstContentLine) {
            swapNeighbourLinesInOneCell(editor, sourceCell, sourceLines, destLines.first until sourceLines.first)
          }
        }
        else -> {
          // At the top edge, the source swaps with the lines from the first content line down to
          // it. Once it already starts there, it moves to another cell.
          if (sourceLines.first > sourceCell.firstContentLine)
            swapNeighbourLinesInOneCell(editor, sourceCell, sourceLines, sourceCell.firstContentLine until sourceLines.first)
          else tryMoveLinesToAnotherCell(editor, sourceLines, notebookCellLines, sourceCell, true)
        }
      }
    }
  }
}
