package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.executor.kernel.JupyterKernelTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterCellExecutionCallbackFactory {
  /**
   * Returning null means this factory adds no callback for the task.
   */
  fun create(task: JupyterExecutionTask): JupyterExecutionCallback?

  /** The same for a task of the kernel executor; a factory without one adds no callback. */
  fun create(task: JupyterKernelTask): JupyterExecutionCallback? = null

  /** Kernel tasks get a callback only from factories that take them. */
  fun create(task: com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelTask): JupyterExecutionCallback? = null

  companion object {
    val EP_NAME = ExtensionPointName.create<JupyterCellExecutionCallbackFactory>("com.intellij.jupyter.core.jupyter.jupyterCellExecutionCallbackFactory")
  }
}
