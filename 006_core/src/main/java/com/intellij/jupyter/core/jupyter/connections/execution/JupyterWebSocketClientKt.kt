/*
 * Holds the shared websocket success code and logger, and turns a close event into a message shown
 * to the user.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.NlsSafe
import org.jetbrains.annotations.Nls

/**
 * HTTP 101 Switching Protocols, the status of a successful websocket upgrade.
 */
internal const val WS_OK_CODE = 101

internal val LOG = Logger.getInstance(JupyterWebSocketClient::class.java)

@Nls
internal fun buildOnCloseMessage(code: Int, @NlsSafe reason: String?, remote: Boolean): String {
  var message = reason
  if (message.isNullOrEmpty()) {
    // no reason given, report the close code instead
    message = if (remote) {
      JupyterBundle.message("jupyter.remote.side.closed.connection.with.code", code.toString())
    } else {
      JupyterBundle.message("jupyter.local.side.closed.connection.with.code", code.toString())
    }
  }
  // A non-empty reason is returned unchanged; e.g. code 1006 with a null reason and remote true
  // yields the remote-side bundle message filled with "1006".
  return message
}
