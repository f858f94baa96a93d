package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.nbformat.JupyterEventListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.time.ZonedDateTime

/**
 * Every callback defaults to a no-op, so implementers override only the events they need.
 * Timestamps default to the moment of the call.
 */
interface CellExecutionListener : JupyterEventListener {
  fun cellExecuted(notebook: JupyterNotebook, cell: NotebookIntervalPointer) {}
  fun executionSubmitted(cellPointer: NotebookIntervalPointer) {}
  fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime = ZonedDateTime.now()) {}
  fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime = ZonedDateTime.now()) {}
  fun executionOutputCleared(cellPointer: NotebookIntervalPointer) {}
  /** The cell's progress status was cleared without an execution, as when a kernel restarts. */
  fun executionStatusReset(cellPointer: NotebookIntervalPointer, notebook: com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile) {}
  /** A debugging session of the notebook ended. */
  fun debugFinished() {}

}
