/*
 * Bundles the task, message, project and last-task flag that a callback receives for a notebook
 * update, with read-through views of the task's cell.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.project.Project

data class JupyterExecutionCallbackData(
  val task: JupyterExecutionTask,
  val message: JupyterMessage,
  val project: Project?,
  val isLastTaskForCell: Boolean?
) {
  /**
   * Evaluated on each access, and throws IllegalStateException when the task has no cell pointer.
   */
  val cellPointer get() = task.options.cellPointer ?: throw IllegalStateException("Task options cell pointer is null")
  val cellIndex get() = task.cellIndex
  val jupyterCell get() = task.jupyterCell
}
