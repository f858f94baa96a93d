/*
 * Runs as a ThrowableRunnable that passes one kernel message to the callback's updateNotebook for
 * the task's cell, along with whether this task is still the last one recorded for that cell. It
 * reads the project and cell pointer from the task, then looks up the cell's last task id in the
 * shared concurrent map. If the task is invalid or has no project, nothing happens.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.util.ThrowableRunnable

internal class JupyterCellOutputUpdateCallbackOnUpdateOutputLambdaInlinedUpdateCellIntellijJupyterCoreClosure1x1<T>(
  private val task: JupyterExecutionTask,
  private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap<Int>,
  private val taskId: Int,
  private val message: JupyterMessage,
  private val callback: JupyterCellOutputUpdateCallback
) : ThrowableRunnable<T> where T : Throwable {
  override fun run() {
    val project = task.project
    // The cell pointer is checked before validity, so a task without a cell throws even if it is
    // invalid or has no project.
    val cellPointer = task.options.cellPointer ?: throw IllegalArgumentException("Jupyter task without cell couldn't update output")

    if (task.isValid && project != null) {
      val lastTaskId = lastTaskIdForCell.get(cellPointer)
      // If the map holds 7 for this cell and this runnable carries 5, the data passed on reports
      // false.
      val isLastTaskForCell = lastTaskId == taskId
      val updateData = JupyterExecutionCallbackData(task, message, project, isLastTaskForCell)

      callback.updateNotebook(updateData)
    }
  }
}
