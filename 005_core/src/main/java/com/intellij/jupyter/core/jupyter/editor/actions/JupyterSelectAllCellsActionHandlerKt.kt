/*
 * Selects every cell of an initialized Jupyter editor that is in command mode. It adds each cell
 * not already selected to the cell selection model and reports whether the cell selection path
 * applied.
 */
@file:JvmName("JupyterSelectAllCellsActionHandlerKt")

package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.editor.Editor

/**
 * Returns false when the editor is not initialized as Jupyter, is not in command mode, or has no
 * cell selection model. Callers then fall back to a text selection. Otherwise it returns true,
 * even if every cell was already selected.
 */
fun selectAllCellsInCommandMode(editor: Editor): Boolean {
  if (!editor.isJupyterInitialized() || editor.getCurrentMode() != NotebookEditorMode.COMMAND) return false
  val cellSelectionModel = editor.getCellSelectionModel() ?: return false

  // Taking a set snapshot first keeps membership checks independent of the selections made inside
  // the loop.
  val selectedCells = cellSelectionModel.selectedCells.toSet()
  for (cell in NotebookCellLines.get(editor).intervals) {
    if (cell !in selectedCells) cellSelectionModel.selectCell(cell)
  }
  return true
}
