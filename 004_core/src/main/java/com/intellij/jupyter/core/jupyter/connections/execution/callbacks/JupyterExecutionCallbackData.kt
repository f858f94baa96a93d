/*
 * Bundles a kernel task with a received message and an optional project for execution callbacks,
 * and reads the task's cell details from the task on each access.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.executor.kernel.JupyterKernelTask
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project

/**
 * Data related to Jupyter code execution task, message and project.
 */
data class JupyterExecutionCallbackData(
  val task: JupyterKernelTask,
  val message: JupyterMessage,
  val project: Project?,
) {
  /**
   * Throws IllegalStateException when the task options carry no cell pointer, unlike the nullable
   * cell getters below.
   */
  val cellPointer: NotebookIntervalPointer
    get() = checkNotNull(task.options.cellPointer) { "Task options cell pointer is null" }
  val cellIndex: Int?
    get() = task.cellIndex
  val jupyterCell: JupyterCell?
    get() = task.jupyterCell
}
