/*
 * Provides an undo step that reapplies the given outputs to the given cells on redo and does
 * nothing on undo. The output data is converted with copyWithSoftRef at construction, and redo
 * passes that converted list to NotebookCellLinesActionUtil.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.command.undo.BasicUndoableAction
import com.intellij.openapi.editor.impl.EditorImpl

class SetOutputsUndoableAction(
  private val editor: EditorImpl,
  private val cells: List<NotebookCellLines.Interval>,
  outputData: List<JupyterCellData>
) : BasicUndoableAction(editor.document) {

  private val outputDataWithSoftRef = outputData.map { it.copyWithSoftRef() }

  override fun undo() {}

  override fun redo() {
    NotebookCellLinesActionUtil.trySetJupyterOutputs(editor, NotebookCellLines.get(editor), cells, outputDataWithSoftRef, false)
  }
}
