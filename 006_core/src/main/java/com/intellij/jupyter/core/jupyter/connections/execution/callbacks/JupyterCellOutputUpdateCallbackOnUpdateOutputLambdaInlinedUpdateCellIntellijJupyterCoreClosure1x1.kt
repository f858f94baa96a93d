/*
 * Forwards an output-update message for one cell's task to
 * JupyterCellOutputUpdateCallback.updateNotebook. It requires a cell pointer, and drops the update
 * when the task is invalid or has no project. It then builds JupyterExecutionCallbackData with a
 * flag showing whether this taskId is the last one mapped to the cell.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.util.ThrowableRunnable

class JupyterCellOutputUpdateCallbackOnUpdateOutputLambdaInlinedUpdateCellIntellijJupyterCoreClosure1x1<T: Throwable>(private val task: JupyterExecutionTask,
                                         private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap<Int>,
                                         private val taskId: Int,
                                         private val message: JupyterMessage,
                                         private val callback: JupyterCellOutputUpdateCallback) : ThrowableRunnable<T> {
  override fun run() {
    val project = task.project

    if (task.options.cellPointer == null) throw IllegalArgumentException("Jupyter task without cell couldn't update output")
    // Updates for stale or closed tasks are dropped here, before the callback is reached.
    if (!task.isValid || project == null) return
    // For example, if taskId 3 is compared with a stored 3, the flag is true and the callback
    // treats this output as belonging to the cell's current run.
    val isLastTaskForCell = lastTaskIdForCell[task.options.cellPointer] == taskId

    val updateData = JupyterExecutionCallbackData(task, message, project, isLastTaskForCell)
    callback.updateNotebook(updateData)
  }
}
