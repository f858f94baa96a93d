package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that forwards a connection status change to the session manager.
 */
internal class JupyterSessionManagerConnectionStatusChangedClosure1x1(
  private val manager: JupyterSessionManager,
  private val newStatus: JupyterConnectionStatus
) : suspend (CoroutineScope) -> Unit {

  /**
   * The supplied scope is ignored; the body only forwards the status captured at construction
   * time.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    manager.onStatusChange(newStatus)
  }
}
