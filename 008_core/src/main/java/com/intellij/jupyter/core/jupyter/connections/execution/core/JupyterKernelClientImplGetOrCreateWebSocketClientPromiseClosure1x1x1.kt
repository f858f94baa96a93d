/*
 * Forwards each JupyterMessage arriving from the WebSocket, unchanged, to
 * processWebSocketRawMessage on the held JupyterKernelClientImpl.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

internal class JupyterKernelClientImplGetOrCreateWebSocketClientPromiseClosure1x1x1(private val receiver: JupyterKernelClientImpl) : (JupyterMessage) -> Unit {
  override operator fun invoke(message: JupyterMessage) = receiver.processWebSocketRawMessage(message)
}
