/*
 * Gives a pluggable way to restart a kernel from an action event. The first registered extension
 * that accepts the event wins, and the default strategy is the fallback.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName

internal interface JupyterKernelRestartStrategy {
  /**
   * Extensions that don't override this accept every event, so later extensions are never reached.
   */
  fun isApplicable(e: AnActionEvent): Boolean = true
  fun restartKernel(e: AnActionEvent)

  companion object {
    val EP_NAME: ExtensionPointName<JupyterKernelRestartStrategy> =
      ExtensionPointName.create("com.intellij.jupyter.core.jupyter.connections.action.jupyterKernelRestartStrategy")

    fun resolve(e: AnActionEvent): JupyterKernelRestartStrategy {
      return EP_NAME.extensionList.find { it.isApplicable(e) } ?: DefaultKernelRestartStrategy()
    }
  }
}
