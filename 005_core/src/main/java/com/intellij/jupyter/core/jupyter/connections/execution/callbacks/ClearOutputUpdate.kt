/*
 * Clears a cell's outputs for a kernel message under WriteAction.run. After checking that the task
 * has a cell, is valid and has a project, it clears only when the task is the latest one
 * registered for that cell.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.project.Project
import com.intellij.util.ThrowableRunnable

internal class ClearOutputUpdate(
  private val task: JupyterExecutionTask,
  private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap,
  private val message: JupyterMessage,
  private val callback: JupyterTaskCallback,
) : ThrowableRunnable<RuntimeException> {
  override fun run() {
    val project: Project? = task.project
    val cellPointer = task.options.cellPointer
    require(cellPointer != null) { "Jupyter task without cell couldn't update output" }

    if (!task.isValid || project == null) return

    val lastTaskIdForThisCell = lastTaskIdForCell[cellPointer]
    // Stored id 7 and task id 7 give true; a stored 8 or no entry gives false, so an older task
    // never clears a newer run's output.
    val isLastTaskForCell = lastTaskIdForThisCell != null && lastTaskIdForThisCell == task.taskId
    val updateData = JupyterExecutionCallbackData(task, message, project, isLastTaskForCell)
    if (updateData.isLastTaskForCell == true) {
      callback.clearOutputs(updateData)
    }
  }
}
