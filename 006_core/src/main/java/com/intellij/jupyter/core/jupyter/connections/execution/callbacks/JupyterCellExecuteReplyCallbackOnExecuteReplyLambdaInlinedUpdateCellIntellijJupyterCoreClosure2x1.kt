/*
 * Forwards an execute-reply message for one cell's task to
 * JupyterCellExecuteReplyCallback.doUpdate. A task with no cell pointer is rejected. An invalid
 * task or a missing project is skipped silently. Otherwise it packs the task, message, project and
 * a latest-run flag into JupyterExecutionCallbackData.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.util.ThrowableRunnable

class JupyterCellExecuteReplyCallbackOnExecuteReplyLambdaInlinedUpdateCellIntellijJupyterCoreClosure2x1<T: Throwable>(private val task: JupyterExecutionTask,
                                                private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap<Int>,
                                                private val taskId: Int,
                                                private val message: JupyterMessage,
                                                private val callback: JupyterCellExecuteReplyCallback) : ThrowableRunnable<T> {
  override fun run() {
    val project = task.project

    // The cell pointer is a precondition, because it is the key used to look up the latest task
    // id.
    if (task.options.cellPointer == null) throw IllegalArgumentException("Jupyter task without cell couldn't update output")
    if (!task.isValid || project == null) return
    // If the map holds 7 for this cell and this taskId is 5, the flag is false because the cell
    // was re-run after this task.
    val isLastTaskForCell = lastTaskIdForCell[task.options.cellPointer] == taskId

    val updateData = JupyterExecutionCallbackData(task, message, project, isLastTaskForCell)
    callback.doUpdate(updateData)
  }
}
