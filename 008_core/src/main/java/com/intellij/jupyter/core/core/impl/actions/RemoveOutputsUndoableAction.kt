/*
 * Provides an undo step that puts back cell outputs after they were removed. The cell contents are
 * captured and passed through copyWithSoftRef at construction. Undo restores them only when the
 * resulting jupyterCells is non-null, writing them to the captured intervals through
 * NotebookCellLinesActionUtil, and redo does nothing.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.command.undo.BasicUndoableAction
import com.intellij.openapi.editor.impl.EditorImpl

class RemoveOutputsUndoableAction(
  private val editor: EditorImpl,
  notebookCellsContents: NotebookCellsContents
) : BasicUndoableAction(editor.document) {

  private val notebookCellsContentsWithSoftRef = notebookCellsContents.copyWithSoftRef()

  constructor(editor: EditorImpl, removedCells: List<NotebookCellLines.Interval>) : this(editor, NotebookCellsContents(editor, removedCells))

  override fun undo() {
    val jupyterCells = notebookCellsContentsWithSoftRef.jupyterCells
    if (jupyterCells != null) {
      NotebookCellLinesActionUtil.trySetJupyterOutputs(editor,
                                                       NotebookCellLines.get(editor),
                                                       notebookCellsContentsWithSoftRef.copiedIntervals!!, jupyterCells, true)
    }
  }

  override fun redo() {}
}
