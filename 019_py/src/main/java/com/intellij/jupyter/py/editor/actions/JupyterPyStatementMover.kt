/*
 * Moves Python statements up or down in a Jupyter notebook editor while respecting cell
 * boundaries. PyStatementMover decides whether a move is available and which ranges are involved.
 * beforeMove then performs the move itself, either swapping neighbouring lines inside one cell or
 * handing the lines to a cross-cell helper. Afterwards it makes both ranges in the move info the
 * same.
 */
package com.intellij.jupyter.py.editor.actions

import com.intellij.codeInsight.editorActions.moveUpDown.LineMover
import com.intellij.codeInsight.editorActions.moveUpDown.LineRange
import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover.MoveInfo
import com.intellij.jupyter.core.jupyter.editor.actions.swapNeighbourLinesInOneCell
import com.intellij.jupyter.core.jupyter.editor.actions.tryMoveLinesToAnotherCell
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCells
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.jetbrains.python.codeInsight.editorActions.moveUpDown.PyStatementMover
import com.jetbrains.python.codeInsight.editorActions.moveUpDown.PyStatementMover.MyLineRange
import com.jetbrains.python.codeInsight.editorActions.moveUpDown.PyStatementMover.ScopeRange
import kotlin.NoWhenBranchMatchedException

private class JupyterPyStatementMover : LineMover() {
  private val mover = PyStatementMover()

  override fun checkAvailable(editor: Editor, file: PsiFile, info: MoveInfo, down: Boolean): Boolean {
    if (!editor.isJupyter()) {
      return false
    }
    return mover.checkAvailable(editor, file, info, down)
  }

  /**
   * Source ranges that are not MyLineRange are skipped. A same-level scope target uses its
   * anchor's lines, and any other target uses its own line range.
   */
  override fun beforeMove(editor: Editor, info: MoveInfo, down: Boolean) {
    val toMove = info.toMove as? MyLineRange
    when (toMove) {
      null -> {}
      else -> when (val range2 = info.toMove2) {
        is ScopeRange -> moveInScope(editor, toMove, range2, down)
        null -> throw NoWhenBranchMatchedException()
        else -> move(editor, toMove, range2, down)
      }
    }
    info.toMove2 = info.toMove
  }

  /**
   * Only a target at the same nesting level is handled; other scope targets leave the document
   * unchanged.
   */
  private fun moveInScope(editor: Editor, toMove: MyLineRange, range2: ScopeRange, down: Boolean) {
    val document = editor.document
    when {
      range2.isTheSameLevel -> {
        val destRange = range2.anchor.textRange
        // Inclusive lines holding the anchor's start and end offsets.
        val range = IntRange(document.getLineNumber(destRange.startOffset),
                             document.getLineNumber(destRange.endOffset))
        move(editor, toMove.startLine until toMove.endLine, range, down)
      }
    }
  }

  private fun move(editor: Editor, source: MyLineRange, dest: LineRange, down: Boolean) {
    move(editor,
         source.startLine until source.endLine,
         dest.startLine until dest.endLine,
         down)
  }

  private fun move(editor: Editor, sourceLines: IntRange, destLines: IntRange, down: Boolean) {
    val notebookCellLines = NotebookCellLines.get(editor)
    // A selection that covers no cell or more than one cell is not moved.
    val sourceCell = notebookCellLines.getCells(sourceLines).singleOrNull() ?: return
    if (down) {
      val targetCell = notebookCellLines.intervalsIterator(destLines.first).next()
      if (targetCell == sourceCell) {
        val shift = destLines.last - sourceLines.last
        swapNeighbourLinesInOneCell(editor, sourceCell, sourceLines,
                                    IntRange(sourceLines.last + 1, sourceLines.last + shift))
      }
      else if (sourceLines.last < sourceCell.lines.last) {
        // The target is in another cell, but this cell still has lines below the selection, so the
        // selection swaps with all of them.
        swapNeighbourLinesInOneCell(editor, sourceCell, sourceLines,
                                    IntRange(sourceLines.last + 1, sourceCell.lines.last))
      }
      else {
        // The selection already ends its cell, so the lines go to the cross-cell helper.
        tryMoveLinesToAnotherCell(editor, sourceLines, notebookCellLines, sourceCell, false)
      }
    }
    else {
      val targetCell = notebookCellLines.intervalsIterator(destLines.first).next()
      if (targetCell == sourceCell) {
        // A destination above the first content line, such as the cell's marker line, is ignored
        // and nothing moves.
        if (destLines.first >= targetCell.firstContentLine) {
          swapNeighbourLinesInOneCell(editor, sourceCell, sourceLines,
                                      destLines.first until sourceLines.first)
        }
      }
      else if (sourceLines.first > sourceCell.firstContentLine) {
        // Swaps with every content line of this cell above the selection.
        swapNeighbourLinesInOneCell(editor, sourceCell, sourceLines,
                                    sourceCell.firstContentLine until sourceLines.first)
      }
      else {
        // The selection starts at the cell's first content line, so the cross-cell helper takes
        // over.
        tryMoveLinesToAnotherCell(editor, sourceLines, notebookCellLines, sourceCell, true)
      }
    }
  }
}
