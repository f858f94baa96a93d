/*
 * Passes a cell's completion, built from the task, message and project, to the callback's
 * processCellCompletion under WriteAction.run. An invalid task, or one without a project, is
 * skipped silently, while a task without a cell pointer throws.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.project.Project
import com.intellij.util.ThrowableRunnable

internal class FinishCellExecutionUpdate(
  private val task: JupyterExecutionTask,
  private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap,
  private val message: JupyterMessage,
  private val receiver: JupyterTaskCallback,
) : ThrowableRunnable<RuntimeException> {
  override fun run() {
    val project: Project? = task.project
    val cellPointer = task.options.cellPointer
    require(cellPointer != null) { "Jupyter task without cell couldn't update output" }

    if(!task.isValid || project == null) return

    val lastTaskIdForThisCell = lastTaskIdForCell[cellPointer]
    // The flag is true only when the map's id for this cell equals this task's id; a missing entry
    // counts as false.
    val isLastTaskForCell = lastTaskIdForThisCell != null && lastTaskIdForThisCell == task.taskId
    val updateData = JupyterExecutionCallbackData(task, message, project, isLastTaskForCell)
    receiver.processCellCompletion(updateData)
  }
}
