/*
 * Appends a line break to each single-line cell that has a top or bottom marker. It runs once on
 * construction and again whenever a cell-lines change yields such an interval.
 */
package com.intellij.jupyter.core.editor

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesEvent
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Document

internal class JupyterEmptyCellModifier(
  private val document: Document,
  private val cellLines: NotebookCellLines,
) : NotebookCellLines.IntervalListener {

  init {
    scheduleCellModification()
  }

  override fun documentChanged(event: NotebookCellLinesEvent) {
    if (event.newIntervals.any { it.isEmpty() }) {
      scheduleCellModification()
    }
  }

  private fun scheduleCellModification() {
    // The edit is deferred with invokeLater and made undo-transparent, so it runs after the
    // listener returns and adds no separate undo step.
    invokeLater {
      runWriteAction {
        CommandProcessor.getInstance().runUndoTransparentAction {
          modifyEmptyCells()
        }
      }
    }
  }

  private fun modifyEmptyCells() {
    // Iterating from the last cell backwards keeps earlier cells' line numbers valid while text is
    // inserted below them.
    for (cell in cellLines.intervals.asReversed()) {
      if (cell.isEmpty()) {
        document.insertString(document.getLineEndOffset(cell.lines.last()), "\n")
      }
    }
  }

  /**
   * A cell whose first and last lines coincide while it has a marker line holds no line besides
   * that marker.
   */
  private fun NotebookCellLines.Interval.isEmpty() =
    lines.first() == lines.last() && (markers.hasTopLine || markers.hasBottomLine)
}
