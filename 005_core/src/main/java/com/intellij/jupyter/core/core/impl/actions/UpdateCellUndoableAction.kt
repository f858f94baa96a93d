/*
 * Undoable action that changes no text itself: on both undo and redo it refreshes every cell in
 * upperCells, then every cell in lowerCells, by ordinal through
 * NotebookCellLinesActionUtil.updateCell.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.command.undo.BasicUndoableAction
import com.intellij.openapi.editor.Editor

class UpdateCellUndoableAction(private val editor: Editor,
                               private val upperCells: List<NotebookCellLines.Interval>,
                               private val lowerCells: List<NotebookCellLines.Interval>)
  : BasicUndoableAction(editor.document) {
  override fun undo() {
    perform()
  }

  override fun redo() {
    perform()
  }

  /**
   * Cells are found by their saved ordinal, so whatever cell holds that position when undo or redo
   * runs is the one refreshed.
   */
  private fun perform() {
    for (cell in upperCells) {
      NotebookCellLinesActionUtil.updateCell(editor, cell.ordinal)
    }
    for (cell in lowerCells) {
      NotebookCellLinesActionUtil.updateCell(editor, cell.ordinal)
    }
  }
}
