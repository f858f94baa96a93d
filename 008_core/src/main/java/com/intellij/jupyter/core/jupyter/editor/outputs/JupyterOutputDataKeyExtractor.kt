/*
 * Looks up the Jupyter outputs of the cell at a given index in the notebook attached to an editor.
 * It returns null when the editor has no notebook, when the index is out of range, or when no cell
 * is found.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor

fun getOutputsForIndex(editor: Editor, index: Int): JupyterOutputs? {
  val notebook = editor.getNotebookOrNull() ?: return null
  // The valid range is 0 to cellsCount() - 1. For example, with 3 cells, index 3 logs the cell and
  // interval counts and returns null.
  if (index !in 0 until notebook.cellsCount()) {
    logger<JupyterOutputDataKeyExtractor>().error("cell index is invalid: $index, cells size: ${notebook.cellsCount()}, intervals size: ${NotebookCellLines.get(editor).intervals.size}")
    return null
  }
  return notebook.getCellOrNull(index)?.outputs
}
