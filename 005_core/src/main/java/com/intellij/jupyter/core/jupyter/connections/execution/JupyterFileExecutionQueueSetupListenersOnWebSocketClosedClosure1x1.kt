/*
 * When invoked as a suspend callback with a coroutine scope, it purges the given file execution
 * queue.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import kotlinx.coroutines.CoroutineScope

internal class JupyterFileExecutionQueueSetupListenersOnWebSocketClosedClosure1x1(
  private val queue: JupyterFileExecutionQueue,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    queue.purgeQueue()
  }
}
