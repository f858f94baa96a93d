/*
 * Extends the notebook cell selection to every cell interval, but only for an initialized Jupyter
 * editor in command mode; the Boolean result tells the caller whether the request was handled.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.editor.Editor

/** Adds every not yet selected cell to the selection when the editor is in command mode. */
internal fun selectAllCellsInCommandMode(editor: Editor): Boolean {
  if (!editor.isJupyterInitialized()) return false
  if (editor.getCurrentMode() != NotebookEditorMode.COMMAND) return false

  val model = editor.getCellSelectionModel() ?: return false
  // Copied into a new set so selecting cells inside the loop cannot change what is compared, and
  // lookups stay cheap.
  val selectedNow = model.selectedCells.toSet()
  NotebookCellLines.get(editor).intervals.forEach {
    if (it !in selectedNow) {
      model.selectCell(it)
    }
  }
  return true
}
