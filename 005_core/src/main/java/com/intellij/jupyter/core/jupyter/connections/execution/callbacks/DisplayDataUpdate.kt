/*
 * Forwards display data from a kernel message to the callback's updateCellOutput under
 * WriteAction.run. Unlike the clear-output path, it forwards whenever the task is valid and has a
 * project, and passes along whether the task is the latest for its cell.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.project.Project
import com.intellij.util.ThrowableRunnable

internal class DisplayDataUpdate(
  private val task: JupyterExecutionTask,
  private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap,
  private val message: JupyterMessage,
  private val receiver: JupyterTaskCallback,
) : ThrowableRunnable<RuntimeException> {
  override fun run() {
    val project: Project? = task.project
    val cellPointer = task.options.cellPointer
    // A task without a cell throws IllegalArgumentException even if the task is already invalid,
    // because this check comes before the validity check.
    require(cellPointer != null) { "Jupyter task without cell couldn't update output" }

    if (!task.isValid || project == null) return

    val lastTaskIdForThisCell = lastTaskIdForCell[cellPointer]
    val isLastTaskForCell = lastTaskIdForThisCell != null && lastTaskIdForThisCell == task.taskId
    val updateData = JupyterExecutionCallbackData(task, message, project, isLastTaskForCell)
    receiver.updateCellOutput(updateData)
  }
}
