/*
 * Thrown when sending on a socket that is closing or closed.
 */
package com.intellij.jupyter.core.jupyter.connections.ws

class JupyterWebSocketClientClosedException : RuntimeException {
  constructor() : super()

  constructor(message: String?, cause: Throwable) : super(message, cause)
}
