/*
 * Forwards an output update from a kernel message to the callback's updateCellOutput under
 * WriteAction.run, after checking that the task has a cell, is valid and has a project. It does
 * not filter out older tasks; instead it passes a flag telling the receiver whether this task is
 * the latest registered for its cell.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.project.Project
import com.intellij.util.ThrowableRunnable

internal class UpdateOutputUpdate(
  private val task: JupyterExecutionTask,
  private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap,
  private val message: JupyterMessage,
  private val receiver: JupyterTaskCallback,
) : ThrowableRunnable<RuntimeException> {
  override fun run() {
    val project: Project? = task.project
    val cellPointer = task.options.cellPointer
    require(cellPointer != null) { "Jupyter task without cell couldn't update output" }

    if (!task.isValid || project == null) return

    val lastTaskIdForThisCell = lastTaskIdForCell[cellPointer]
    val isLastTaskForCell = lastTaskIdForThisCell != null && lastTaskIdForThisCell == task.taskId
    val updateData = JupyterExecutionCallbackData(task, message, project, isLastTaskForCell)
    receiver.updateCellOutput(updateData)
  }
}
