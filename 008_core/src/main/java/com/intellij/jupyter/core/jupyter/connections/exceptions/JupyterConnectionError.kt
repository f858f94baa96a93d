/*
 * Runtime connection error that adds the cause's message to its own.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

class JupyterConnectionError(message: String, cause: Throwable?) : RuntimeException(buildString {
  append(message)
  /**
   * Example: message "Connect" with cause message "refused" gives "Connect: refused"; a null or
   * empty cause message adds nothing.
   */
  cause?.message?.takeIf { it.isNotEmpty() }?.let { append(": $it") }
}, cause)
