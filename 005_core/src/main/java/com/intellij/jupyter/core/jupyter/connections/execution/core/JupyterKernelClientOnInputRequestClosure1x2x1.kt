/*
 * Suspend function object that calls interrupt on the client; its CoroutineScope argument is
 * unused.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import kotlinx.coroutines.CoroutineScope

internal class JupyterKernelClientOnInputRequestClosure1x2x1(
  private val client: JupyterKernelClient,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    client.interrupt()
  }
}
