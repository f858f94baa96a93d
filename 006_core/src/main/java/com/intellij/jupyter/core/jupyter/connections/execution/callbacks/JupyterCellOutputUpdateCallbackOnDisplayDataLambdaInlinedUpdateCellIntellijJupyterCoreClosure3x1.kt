/*
 * Forwards a display-data message for one cell's task to
 * JupyterCellOutputUpdateCallback.updateNotebook. It throws when the task has no cell pointer. It
 * returns without acting when the task is no longer valid or has no project. Otherwise it tells
 * the callback whether this task is still the newest one recorded for the cell.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.util.ThrowableRunnable

internal class JupyterCellOutputUpdateCallbackOnDisplayDataLambdaInlinedUpdateCellIntellijJupyterCoreClosure3x1<T: Throwable>(private val task: JupyterExecutionTask,
                                              private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap<Int>,
                                              private val taskId: Int,
                                              private val message: JupyterMessage,
                                              private val callback: JupyterCellOutputUpdateCallback) : ThrowableRunnable<T> {
  override fun run() {
    val project = task.project

    if (task.options.cellPointer == null) throw IllegalArgumentException("Jupyter task without cell couldn't update output")
    // The validity check comes after the pointer check, so a task without a cell throws even if it
    // is invalid.
    if (!task.isValid || project == null) return
    // The result is false when another task id is stored for the cell or when no id is stored at
    // all.
    val isLastTaskForCell = lastTaskIdForCell[task.options.cellPointer] == taskId

    val updateData = JupyterExecutionCallbackData(task, message, project, isLastTaskForCell)
    callback.updateNotebook(updateData)
  }
}
