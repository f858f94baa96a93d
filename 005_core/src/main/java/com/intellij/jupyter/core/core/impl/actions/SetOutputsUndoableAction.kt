/*
 * Reapplies saved output data to the given cell intervals on redo through
 * NotebookCellLinesActionUtil.setCellData, while undo does nothing.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.command.undo.BasicUndoableAction
import com.intellij.openapi.editor.Editor

class SetOutputsUndoableAction(private val editor: Editor,
                               private val cells: List<NotebookCellLines.Interval>,
                               outputData: List<JupyterCellData>)
  : BasicUndoableAction(editor.document) {
  /**
   * Each entry is copied when the action is built, so later changes to the caller's list do not
   * reach redo.
   */
  private val outputDataWithSoftRef: List<JupyterCellData> = outputData.map { it.copyWithSoftRef() }

  override fun undo() {
    //undo not implemented
  }

  override fun redo() {
    NotebookCellLinesActionUtil.setCellData(editor, NotebookCellLines.get(editor), cells, outputDataWithSoftRef, false)
  }
}
