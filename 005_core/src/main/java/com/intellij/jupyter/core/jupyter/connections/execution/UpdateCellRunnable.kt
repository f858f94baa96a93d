/*
 * Packages one kernel message for a task's cell into callback data and hands it to the supplied
 * update function, unless the task is invalid or has no project.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.JupyterExecutionCallbackData
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.project.Project
import com.intellij.util.ThrowableRunnable

class UpdateCellRunnable<T: Throwable>(
  private val task: JupyterExecutionTask,
  private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap<Int>,
  private val message: JupyterMessage,
  private val doUpdate: (JupyterExecutionCallbackData) -> Unit,
): ThrowableRunnable<T> {
  override fun run() {
    val project = task.project
    val cellPointer = task.options.cellPointer ?: throw IllegalArgumentException("Jupyter task without cell couldn't update output")
    if (!task.isValid || project == null) {
      return
    }

    val taskIdForCell = lastTaskIdForCell[cellPointer]
    // True only when this task is the latest one recorded for the cell; for example, a recorded id
    // of 7 with task id 7 gives true, while id 6 or no entry gives false.
    val isDontWritePlaceHolder = taskIdForCell != null && taskIdForCell == task.taskId

    val updateData = JupyterExecutionCallbackData(task, message, project, isDontWritePlaceHolder)
    doUpdate(updateData)
  }
}
