/*
 * Runs the caller's callback with the process handler and only then calls startNotify on it, so
 * the callback always runs before the handler starts notifying.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import kotlinx.coroutines.CoroutineScope

internal class JupyterServerExecutionImplInternalStartServerClosure4(
  private val onBeforeStartNotify: (JupyterManagedServerProcessHandler) -> Unit,
  private val processHandler: JupyterManagedServerProcessHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    onBeforeStartNotify(processHandler)
    processHandler.startNotify()
  }
}
