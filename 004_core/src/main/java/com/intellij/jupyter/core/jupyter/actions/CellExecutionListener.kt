/*
 * Callback interface for cell execution events, built on JupyterEventListener. Every method has an
 * empty default body, so an implementor overrides only the events it needs. Most events come in
 * two overloads: one takes only the cell pointer, the other also takes the
 * BackedNotebookVirtualFile.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.nbformat.JupyterEventListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.time.ZonedDateTime

interface CellExecutionListener : JupyterEventListener {
  fun cellExecuted(notebook: JupyterNotebook, cell: NotebookIntervalPointer) {}
  fun executionSubmitted(cellPointer: NotebookIntervalPointer) {}
  /**
   * The default startTime is evaluated on each call, so it records the moment the notification was
   * made, not when the kernel actually started.
   */
  fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime = ZonedDateTime.now()) {}
  fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime = ZonedDateTime.now()) {}
  fun executionOutputCleared(cellPointer: NotebookIntervalPointer) {}
  /**
   * Unlike the pointer-only versions, the overloads that take a file have no default timestamps,
   * so callers must pass the start and end times themselves.
   */
  fun executionSubmitted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {}
  fun executionStarted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, startTime: ZonedDateTime) {}
  fun executionStopped(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {}
  fun executionStatusReset(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {}
  /** A debugging session of the notebook ended. */
  fun debugFinished() {}

}
