/*
 * A suspend lambda object that, when run in a coroutine scope, asks the captured client to check
 * its connection again.
 */
package com.intellij.jupyter.core.jupyter.connections.client

import kotlinx.coroutines.CoroutineScope

internal class JupyterClientImplWithCheckConnectionOnExceptionClosure2(
  private val client: JupyterClientImpl,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    client.checkConnection()
  }
}
