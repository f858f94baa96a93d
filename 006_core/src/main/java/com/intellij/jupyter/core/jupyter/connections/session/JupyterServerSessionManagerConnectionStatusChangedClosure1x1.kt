/*
 * Packs a session manager and a new connection status into a suspend lambda with a CoroutineScope
 * receiver. Invoking it hands the status to onStatusChange.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import kotlinx.coroutines.CoroutineScope

internal class JupyterServerSessionManagerConnectionStatusChangedClosure1x1(
  private val sessionManager: JupyterSessionManager,
  private val newStatus: JupyterConnectionStatus,
) : suspend CoroutineScope.() -> Unit {
  /**
   * The scope argument is not used.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    sessionManager.onStatusChange(newStatus)
  }
}
