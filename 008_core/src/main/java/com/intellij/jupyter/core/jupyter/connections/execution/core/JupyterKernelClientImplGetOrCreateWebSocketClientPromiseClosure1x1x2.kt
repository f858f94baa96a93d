/*
 * Forwards a WebSocket close event's code, reason and remote flag, unchanged, to the receiver's
 * onWebSocketClosed.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

internal class JupyterKernelClientImplGetOrCreateWebSocketClientPromiseClosure1x1x2(private val receiver: JupyterKernelClientImpl) : (Int, String, Boolean) -> Unit {
  override operator fun invoke(code: Int, reason: String, remote: Boolean) = receiver.onWebSocketClosed(code, reason, remote)
}
