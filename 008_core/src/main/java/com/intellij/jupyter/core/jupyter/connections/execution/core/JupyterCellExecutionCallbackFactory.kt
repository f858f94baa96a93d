package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterCellExecutionCallbackFactory {
  /**
   * Returning null means this factory adds no callback for the task.
   */
  fun create(task: JupyterExecutionTask): JupyterExecutionCallback?

  companion object {
    val EP_NAME = ExtensionPointName.create<JupyterCellExecutionCallbackFactory>("com.intellij.jupyter.core.jupyter.jupyterCellExecutionCallbackFactory")
  }
}
