/*
 * Declares an extension point for plugins that attach an execution callback to each kernel task.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.executor.kernel.JupyterKernelTask
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Creates a callback on every task
 */
fun interface JupyterCellExecutionCallbackFactory {
  companion object {
    val EP_NAME = ExtensionPointName.create<JupyterCellExecutionCallbackFactory>(
      "com.intellij.jupyter.core.jupyter.jupyterCellExecutionCallbackFactory")
  }

  /**
   * The result is nullable, so a factory may decline a given task.
   */
  fun create(task: JupyterKernelTask): JupyterExecutionCallback?
}
