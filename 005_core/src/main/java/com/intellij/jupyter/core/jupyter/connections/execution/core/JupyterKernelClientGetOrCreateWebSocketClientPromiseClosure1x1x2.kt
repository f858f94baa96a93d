/*
 * Function object that hands a web-socket close's code, optional reason and clean flag to the
 * client's onWebSocketClosed.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

internal class JupyterKernelClientGetOrCreateWebSocketClientPromiseClosure1x1x2(
  private val receiver: JupyterKernelClient,
) : (Int, String?, Boolean) -> Unit {
  override fun invoke(code: Int, reason: String?, wasClean: Boolean) {
    receiver.onWebSocketClosed(code, reason, wasClean)
  }
}
