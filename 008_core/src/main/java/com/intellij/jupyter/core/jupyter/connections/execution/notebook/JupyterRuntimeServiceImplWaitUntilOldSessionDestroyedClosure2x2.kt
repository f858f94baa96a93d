/*
 * Wraps a Deferred as a suspending function on a CoroutineScope that returns once it completes.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class JupyterRuntimeServiceImplWaitUntilOldSessionDestroyedClosure2x2(
  private val deferred: Deferred<Unit>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Rethrows if the deferred failed or was cancelled.
    deferred.await()
  }
}
