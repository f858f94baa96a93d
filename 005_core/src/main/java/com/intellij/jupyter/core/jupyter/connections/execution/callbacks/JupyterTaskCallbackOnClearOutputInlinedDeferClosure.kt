/*
 * Clears a cell's outputs for a kernel message by running ClearOutputUpdate inside a write action,
 * and does nothing once receiver has expired; the task and the id map come from callback.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.application.WriteAction

internal class JupyterTaskCallbackOnClearOutputInlinedDeferClosure(
  private val receiver: JupyterTaskCallback,
  private val callback: JupyterTaskCallback,
  private val message: JupyterMessage,
) : Runnable {
  override fun run() {
    if (!receiver.expired) {
      WriteAction.run(ClearOutputUpdate(callback.task, callback.lastTaskIdForCell, message, callback))
    }
  }
}
