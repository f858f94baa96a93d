/*
 * Function object that passes each incoming web-socket message, unchanged, to the client's
 * processWebSocketRawMessage.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

internal class JupyterKernelClientGetOrCreateWebSocketClientPromiseClosure1x1x1(
  private val receiver: JupyterKernelClient,
) : (JupyterMessage) -> Unit {
  override fun invoke(message: JupyterMessage) {
    receiver.processWebSocketRawMessage(message)
  }
}
