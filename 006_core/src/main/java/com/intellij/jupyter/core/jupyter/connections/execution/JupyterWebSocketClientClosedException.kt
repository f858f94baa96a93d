/*
 * Declares the unchecked exception thrown when sending on a websocket that is closing or closed.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.openapi.util.NlsSafe

class JupyterWebSocketClientClosedException : RuntimeException {
  constructor() : super()

  constructor(message: @NlsSafe String?, cause: Throwable) : super(message, cause)
}
