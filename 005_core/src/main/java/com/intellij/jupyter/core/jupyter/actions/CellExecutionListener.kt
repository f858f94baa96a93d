package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.nbformat.JupyterEventListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.time.ZonedDateTime

/**
 * All methods have empty defaults, so implementers override only the events they need.
 */
interface CellExecutionListener : JupyterEventListener {
  /**
   * Is invoked once the execution of a single cell is completed.
   */
  fun cellExecuted(notebook: JupyterNotebook, cell: NotebookIntervalPointer) {}

  /**
   * The execution has been submitted but is not guaranteed to be started.
   */
  fun executionSubmitted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {}

  /**
   * Is invoked once the execution of a single cell is started.
   */
  fun executionStarted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, startTime: ZonedDateTime) {}

  /**
   * Is invoked once the execution of a single cell is stopped (e.g. it succeeded or failed, no matter why).
   */
  fun executionStopped(
    cellPointer: NotebookIntervalPointer,
    notebook: BackedNotebookVirtualFile,
    jupyterStatus: JupyterExecutionStatus,
    endTime: ZonedDateTime
  ) {
  }

  /**
   * Is invoked when the execution is stopped before it starts.
   */
  fun executionStatusReset(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {}

  /**
   * Is invoked once the debugging session is finished (for the corresponding notebook)
   */
  fun debugFinished() {}
}
