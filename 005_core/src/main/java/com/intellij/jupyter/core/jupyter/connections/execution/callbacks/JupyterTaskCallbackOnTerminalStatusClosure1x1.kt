/*
 * Maps a kernel status message to a final execution status and finishes the cell with that status.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import kotlinx.coroutines.CoroutineScope

internal class JupyterTaskCallbackOnTerminalStatusClosure1x1(
  private val message: JupyterStatusMessage,
  private val callback: JupyterTaskCallback,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val status = when (message.executionState) {
      // Only IDLE counts as success, and any other execution state yields ERROR; the scope
      // argument is not used.
      JupyterExecutionState.IDLE -> JupyterExecutionStatus.OK
      else -> JupyterExecutionStatus.ERROR
    }

    callback.finishCellExecution(message, status)
  }
}
