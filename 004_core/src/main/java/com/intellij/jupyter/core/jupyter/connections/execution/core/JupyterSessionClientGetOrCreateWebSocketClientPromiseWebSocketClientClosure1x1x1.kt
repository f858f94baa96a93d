/*
 * Function object that forwards each message it is called with to the client's raw web socket
 * message handler.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

internal class JupyterSessionClientGetOrCreateWebSocketClientPromiseWebSocketClientClosure1x1x1(private val client: JupyterSessionClient) : (JupyterMessage) -> Unit {
  override fun invoke(message: JupyterMessage) {
    client.processWebSocketRawMessage(message)
  }
}
