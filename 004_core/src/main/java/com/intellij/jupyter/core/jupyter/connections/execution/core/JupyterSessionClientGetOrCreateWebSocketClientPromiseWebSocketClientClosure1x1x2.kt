/*
 * Forwards a close event's code, optional reason and remote flag unchanged to the session client's
 * close handler.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

internal class JupyterSessionClientGetOrCreateWebSocketClientPromiseWebSocketClientClosure1x1x2(private val client: JupyterSessionClient) : (Int, String?, Boolean) -> Unit {
  override fun invoke(code: Int, reason: String?, remote: Boolean) {
    client.onWebSocketClosed(code, reason, remote)
  }
}
