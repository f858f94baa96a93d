/*
 * Restores the data of removed notebook cells on undo. It keeps a copy of their contents and, when
 * undo runs, writes that data back through NotebookCellLinesActionUtil.setCellData; redo does
 * nothing.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.command.undo.BasicUndoableAction
import com.intellij.openapi.editor.Editor

class RemoveOutputsUndoableAction(private val editor: Editor, notebookCellsContents: NotebookCellsContents) : BasicUndoableAction(editor.document) {
  constructor(editor: Editor, removedCells: List<NotebookCellLines.Interval>) : this(editor, NotebookCellsContents(editor, removedCells))

  /**
   * The copy can lose its cell data; undo then finds jupyterCells null and restores nothing.
   */
  private val notebookCellsContentsWithSoftRef = notebookCellsContents.copyWithSoftRef()

  override fun undo() {
    val jupyterCells = notebookCellsContentsWithSoftRef.jupyterCells
    if (jupyterCells != null) {
      val lines = NotebookCellLines.get(editor)
      // The !! assumes copiedIntervals is set whenever jupyterCells is still present.
      val copiedIntervals = notebookCellsContentsWithSoftRef.copiedIntervals!!
      NotebookCellLinesActionUtil.setCellData(editor, lines, copiedIntervals, jupyterCells, true)
    }
  }

  override fun redo() {}
}
