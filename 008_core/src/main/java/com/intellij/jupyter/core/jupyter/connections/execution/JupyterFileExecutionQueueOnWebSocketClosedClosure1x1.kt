/*
 * Suspend callback that, when run in a coroutine scope, does nothing but purge the wrapped queue.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import kotlinx.coroutines.CoroutineScope

internal class JupyterFileExecutionQueueOnWebSocketClosedClosure1x1(
  private val queue: JupyterFileExecutionQueue,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    queue.purgeQueue()
  }
}
