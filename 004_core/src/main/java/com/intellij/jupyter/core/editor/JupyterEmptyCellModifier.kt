package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesEvent
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Document

/**
 * Adds an empty line to empty cells.
 *
 * An empty cell consists of its marker line only:
 *
 * <markers>
 *
 * and is turned into:
 *
 * <markers>
 * <empty line>
 *
 * so that selection and other operations with cells work correctly.
 */
internal class JupyterEmptyCellModifier(
  private val document: Document,
  private val cellLines: NotebookCellLines,
) : NotebookCellLines.IntervalListener {
  init {
    // Runs once on creation, so cells that are already empty get their line too.
    scheduleCellModification()
  }

  override fun documentChanged(event: NotebookCellLinesEvent) {
    if (event.newIntervals.any { interval -> isEmpty(interval) }) {
      scheduleCellModification()
    }
  }

  private fun scheduleCellModification() {
    launchBackground {
      edtWriteAction {
        // Undo-transparent, so the added line is not recorded as its own undo step.
        CommandProcessor.getInstance().runUndoTransparentAction {
          modifyEmptyCells()
        }
      }
    }
  }

  private fun modifyEmptyCells() {
    // Goes from the last cell back, so inserting a line never shifts the line numbers of cells not
    // yet visited.
    for (cell in cellLines.intervals.asReversed()) {
      if (isEmpty(cell)) {
        document.insertString(document.getLineEndOffset(cell.lines.last), "\n")
      }
    }
  }

  private fun isEmpty(cell: NotebookCellLines.Interval): Boolean {
    // The cell's only line is its marker line, so it has no content line.
    return cell.lines.first == cell.lines.last && (cell.markers.hasTopLine || cell.markers.hasBottomLine)
  }
}
