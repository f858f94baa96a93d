/*
 * A suspend lambda object that, when run in a coroutine scope, passes one captured connection
 * status to the client's health checker; it ignores the scope.
 */
package com.intellij.jupyter.core.jupyter.connections.client

import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import kotlinx.coroutines.CoroutineScope

internal class JupyterClientImplClosure1x1(
  private val client: JupyterClientImpl,
  private val status: JupyterConnectionStatus,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    client.healthChecker.onStatusChange(status)
  }
}
