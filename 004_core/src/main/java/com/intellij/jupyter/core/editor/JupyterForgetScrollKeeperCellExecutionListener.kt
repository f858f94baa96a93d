/*
 * After each cell execution stops, for any status, it tells the notebook editor's position keeper
 * to stop keeping its tracked cell after a delay.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.getNotebookEditor
import com.intellij.openapi.editor.Editor
import java.time.ZonedDateTime

class JupyterForgetScrollKeeperCellExecutionListener(val editor: Editor) : CellExecutionListener {
  override fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {
    forgetToTrack()
  }

  private fun forgetToTrack() {
    editor.getNotebookEditor().editorPositionKeeper.forgetToKeepCellWithDelay()
  }
}
