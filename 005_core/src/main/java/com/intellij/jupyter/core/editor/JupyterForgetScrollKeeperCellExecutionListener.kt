/*
 * Tells the editor's position keeper to stop holding a cell in place whenever execution starts,
 * stops or has its status reset. All three callbacks do the same thing through one helper.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.getNotebookEditor
import com.intellij.openapi.editor.Editor
import java.time.ZonedDateTime

class JupyterForgetScrollKeeperCellExecutionListener(val editor: Editor): CellExecutionListener {
  override fun cellExecuted(notebook: JupyterNotebook, cell: NotebookIntervalPointer) {
    forgetToTrack()
  }

  override fun executionStopped(
    cellPointer: NotebookIntervalPointer,
    jupyterStatus: JupyterExecutionStatus,
    endTime: ZonedDateTime) {
    forgetToTrack()
  }

  override fun executionStatusReset(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
    forgetToTrack()
  }

  private fun forgetToTrack() {
    // The keeper lets go after a delay rather than at once.
    editor.getNotebookEditor().editorPositionKeeper.forgetToKeepCellWithDelay()
  }
}
