/*
 * Packages a connection status change as a suspendable function taking a CoroutineScope; running
 * it passes the captured status to the manager's onStatusChange.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import kotlinx.coroutines.CoroutineScope

internal class JupyterSessionManagerConnectionStatusChangedClosure1x1(
  private val manager: JupyterSessionManager,
  private val newStatus: JupyterConnectionStatus,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    manager.onStatusChange(newStatus)
  }
}
