/*
 * A suspend function object that, when invoked, calls destroyProcess on the execution given at
 * construction; the scope argument is ignored.
 */
package com.intellij.jupyter.py.server

import com.intellij.jupyter.core.jupyter.server.JupyterExecution
import kotlinx.coroutines.CoroutineScope

internal class JupyterServerServiceViaRunConfigurationsMyModuleListenerBeforeModuleRemovedClosure(
  private val executionToDestroy: JupyterExecution
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    executionToDestroy.destroyProcess()
  }
}
