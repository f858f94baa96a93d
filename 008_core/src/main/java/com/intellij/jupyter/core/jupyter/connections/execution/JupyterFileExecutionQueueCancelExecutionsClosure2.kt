/*
 * Suspend callback that ends a cell's run as a failure, acting on the queue's shared running-cell
 * state and the given cell pointer.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import kotlinx.coroutines.CoroutineScope
import java.time.ZonedDateTime

internal class JupyterFileExecutionQueueCancelExecutionsClosure2(
  private val queue: JupyterFileExecutionQueue,
  private val currentPointer: NotebookIntervalPointer,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // Clears the running-cell slot first, then reports ERROR for currentPointer, stamped with the
    // current time.
    queue.currentRunningCell.set(null)
    queue.inlayProgressStatusManager.executionStopped(currentPointer, queue.file, JupyterExecutionStatus.ERROR, ZonedDateTime.now())
  }
}
