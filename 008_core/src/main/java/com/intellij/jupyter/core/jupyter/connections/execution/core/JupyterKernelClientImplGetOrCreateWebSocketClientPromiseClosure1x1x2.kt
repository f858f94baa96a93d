package com.intellij.jupyter.core.jupyter.connections.execution.core

/**
 * Adapter forwarding websocket close events (code, reason, flag) to the client's
 * onWebSocketClosed.
 */
internal class JupyterKernelClientImplGetOrCreateWebSocketClientPromiseClosure1x1x2(private val receiver: JupyterKernelClientImpl) : (Int, String, Boolean) -> Unit {
  override operator fun invoke(p1: Int, p2: String, p3: Boolean) = receiver.onWebSocketClosed(p1, p2, p3)
}
