/*
 * Passes a finished task's final status to its notebook's execution state, which records it on the
 * task's cell.
 */
package com.intellij.jupyter.core.executor.info

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus

internal suspend fun taskStopped(
  task: JupyterExecutionTask,
  notebookVirtualFile: BackedNotebookVirtualFile,
  status: JupyterExecutionStatus,
) {
  // A task without a project is skipped. Otherwise the casts require a JupyterCellTask and a
  // JupyterExecutionStateImpl, and throw ClassCastException for anything else.
  val taskProject = task.project ?: return
  (JupyterExecutionState.getInstance(taskProject, notebookVirtualFile) as JupyterExecutionStateImpl).executionStopped((task as JupyterCellTask).cellPointer, status)
}
