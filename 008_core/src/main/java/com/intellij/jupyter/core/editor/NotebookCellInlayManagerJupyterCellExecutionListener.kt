/*
 * Turns Jupyter cell execution callbacks into execution events on the matching inlay manager
 * cells. Every event carries the cell's current progress status, read from the progress manager
 * when the callback arrives. Submission, start, stop and output clearing each map to one event
 * kind. Stopping also attaches the cell's execution count from the notebook model.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.execution.ExecutionEvent
import com.intellij.openapi.editor.Editor
import java.time.ZonedDateTime

internal class NotebookCellInlayManagerJupyterCellExecutionListener(
  private val manager: NotebookCellInlayManager,
  private val jupyterInlayProgressStatusManager: JupyterInlayProgressStatusManager,
) : CellExecutionListener {
  override fun executionSubmitted(
    cellPointer: NotebookIntervalPointer
  ) {
    // Submission reports only the progress status; start and stop add their times.
    manager.getCell(cellPointer).onExecutionEvent(
      ExecutionEvent.ExecutionSubmitted(jupyterInlayProgressStatusManager.getProgressStatus(cellPointer)))
  }

  override fun executionStarted(
    cellPointer: NotebookIntervalPointer,
    startTime: ZonedDateTime,
  ) {
    manager.getCell(cellPointer).onExecutionEvent(
      ExecutionEvent.ExecutionStarted(jupyterInlayProgressStatusManager.getProgressStatus(cellPointer), startTime))
  }

  override fun executionStopped(
    cellPointer: NotebookIntervalPointer,
    jupyterStatus: JupyterExecutionStatus,
    endTime: ZonedDateTime,
  ) {
    val cell = manager.getCell(cellPointer)
    val progressStatus = jupyterInlayProgressStatusManager.getProgressStatus(cellPointer)
    // The count is read by the pointer's current ordinal; the `!!` throws if the pointer no longer
    // resolves, and the count is null when the notebook model has no such cell.
    cell.onExecutionEvent(ExecutionEvent.ExecutionStopped(progressStatus, endTime, manager.editor.getCell(cellPointer.get()!!.ordinal)?.executionCount))
  }

  override fun executionOutputCleared(
    cellPointer: NotebookIntervalPointer
  ) {
    // Clearing output is reported as a reset of the cell's execution state.
    manager.getCell(cellPointer).onExecutionEvent(
      ExecutionEvent.ExecutionReset(jupyterInlayProgressStatusManager.getProgressStatus(cellPointer)))
  }

  /**
   * Null when the editor has no notebook file or notebook, or when getCellOrNull finds no cell at
   * that index.
   */
  private fun Editor.getCell(cellNumber: Int): JupyterCell? = notebookFileOrNull?.notebook?.getCellOrNull(cellNumber)
}
