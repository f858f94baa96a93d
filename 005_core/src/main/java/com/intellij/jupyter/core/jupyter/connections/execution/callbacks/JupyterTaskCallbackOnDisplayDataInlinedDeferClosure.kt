/*
 * Applies display data from a kernel message to a cell by running DisplayDataUpdate inside a write
 * action, and does nothing once receiver has expired.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.application.WriteAction

internal class JupyterTaskCallbackOnDisplayDataInlinedDeferClosure(
  private val receiver: JupyterTaskCallback,
  private val callback: JupyterTaskCallback,
  private val message: JupyterMessage,
) : Runnable {
  override fun run() {
    if (!receiver.expired) {
      // Restart the inactivity timer on new output.
      if (callback.isInactivityTrackingEnabled) {
        callback.finalizeFlow.tryEmit(Unit)
      }
      WriteAction.run(DisplayDataUpdate(callback.task, callback.lastTaskIdForCell, message, callback))
    }
  }
}
