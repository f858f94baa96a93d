/*
 * Turns a task's execute reply into a Boolean on a CompletableDeferred, so a coroutine can await
 * whether the cell ran. The result is true only for status OK. Any other status, or expiry before
 * a reply, gives false.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.status
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import kotlinx.coroutines.CompletableDeferred

class JupyterCellResultWaiterCallback(
  val result: CompletableDeferred<Boolean>,
): JupyterExecutionCallbackAdapter() {
  override val channel: JupyterMessageChannel = JupyterMessageChannel.SHELL
  override fun onExecuteReply(message: JupyterMessage) {
    val executionStatus = message.status
    // Both branches complete the result before calling finalizeCallback, so it is set by the time
    // finalization runs.
    if  (executionStatus == JupyterExecutionStatus.OK) {
      result.complete(true)
      finalizeCallback()
    } else {
      result.complete(false)
      finalizeCallback()
    }
  }

  /**
   * CompletableDeferred.complete has no effect once the deferred is done, so an expiry after a
   * reply keeps the reply's outcome.
   */
  override fun expire() {
    result.complete(false)
    super.expire()
  }


}
