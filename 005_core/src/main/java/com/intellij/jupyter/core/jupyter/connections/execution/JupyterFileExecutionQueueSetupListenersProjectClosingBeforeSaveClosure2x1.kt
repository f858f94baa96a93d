package com.intellij.jupyter.core.jupyter.connections.execution

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs before the project is saved on close and yields null if the timeout is hit.
 */
internal class JupyterFileExecutionQueueSetupListenersProjectClosingBeforeSaveClosure2x1(
  private val queue: JupyterFileExecutionQueue,
) : suspend (CoroutineScope) -> Unit? {
  // Sending the pending tasks is given at most one second.
  override suspend fun invoke(scope: CoroutineScope): Unit? = withTimeoutOrNull(1000) {
    // When the timeout is hit the send is cancelled and whatever was not sent stays unsent.
    queue.sendAllTasksToServer()
  }
}
