/*
 * Selects every cell of an initialized Jupyter editor in command mode. It returns whether it
 * handled the request so a caller can fall back to the normal handling.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.openapi.editor.Editor

internal fun selectAllCellsInCommandMode(editor: Editor): Boolean {
  return if (editor.isJupyterInitialized && editor.getCurrentMode() == NotebookEditorMode.COMMAND) {
    val cellSelectionModel = editor.cellSelectionModel ?: return false
    // Takes a snapshot of the current selection before selecting more cells, which makes each
    // membership check a set lookup.
    val selectedNow = cellSelectionModel.selectedCells.toSet()
    val intervals = NotebookCellLines.get(editor).intervals
    // Only cells not already selected are passed to selectCell.
    intervals.filterNot(selectedNow::contains).forEach { cell ->
      cellSelectionModel.selectCell(cell)
    }
    // Returns true even when every cell was already selected and nothing changed.
    true
  }
  else
    false
}
