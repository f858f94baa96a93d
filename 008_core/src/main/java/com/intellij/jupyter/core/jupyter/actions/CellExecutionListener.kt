/*
 * Callbacks about running notebook cells. Every method has an empty default body, so an
 * implementation overrides only the events it needs.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.nbformat.JupyterEventListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.time.ZonedDateTime

interface CellExecutionListener : JupyterEventListener {
  /**
   * Only this callback receives the notebook model and the run mode; the others get the backing
   * virtual file.
   */
  fun cellExecuted(notebook: JupyterNotebook, cell: NotebookIntervalPointer, cellRunMode: CellRunMode) {}

  fun executionSubmitted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {}

  /**
   * Times are ZonedDateTime values, so they carry a zone offset.
   */
  fun executionStarted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, startTime: ZonedDateTime) {}

  /**
   * Carries both the final execution status and the end time.
   */
  fun executionStopped(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {}

  /**
   * Takes no status or time, unlike executionStopped.
   */
  fun executionStatusReset(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {}
}
