/*
 * Finishes a cell's execution for a kernel message unless receiver has expired. The cell
 * completion runs first inside a write action, then progress listeners are told the cell finished
 * with status, and completeResult runs last, so anything awaiting the result sees the cell already
 * updated.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterProgressStatusChangeNotificationService
import com.intellij.openapi.application.WriteAction

internal class JupyterTaskCallbackFinishCellExecutionInlinedDeferClosure(
  private val receiver: JupyterTaskCallback,
  private val callback: JupyterTaskCallback,
  private val message: JupyterMessage,
  private val status: JupyterExecutionStatus,
) : Runnable {
  override fun run() {
    if (!receiver.expired) {
      WriteAction.run(FinishCellExecutionUpdate(callback.task, callback.lastTaskIdForCell, message, callback))
      JupyterProgressStatusChangeNotificationService.getInstance(callback.project)
        .notifyCellExecutionFinished(callback.task, status)
      callback.completeResult(status)
    }
  }
}
