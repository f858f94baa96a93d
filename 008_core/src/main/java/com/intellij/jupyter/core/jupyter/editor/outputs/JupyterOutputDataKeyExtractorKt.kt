/*
 * Looks up the Jupyter outputs of the cell at an index in the editor's notebook, giving null when
 * the editor has no notebook or the index is out of range.
 */
@file:JvmName("JupyterOutputDataKeyExtractorKt")

package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorImpl

fun getOutputsForIndex(editor: EditorImpl, index: Int): JupyterOutputs? {
  val notebook = editor.notebookOrNull ?: return null
  // An out-of-range index is logged as an error, together with the cell-line interval count, and
  // then yields null.
  if (index < 0 || index >= notebook.cellsCount()) {
    val interval = NotebookCellLines.get(editor).intervals.size
    Logger.getInstance(JupyterOutputDataKeyExtractor::class.java).error("cell index is invalid: ${index}, cells size: ${notebook.cellsCount()}, intervals size: ${interval}")
    return null
  }
  return notebook.getCellOrNull(index)?.outputs
}
