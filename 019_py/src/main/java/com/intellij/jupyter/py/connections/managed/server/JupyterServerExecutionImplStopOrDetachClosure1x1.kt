/*
 * Applies a close-confirmation decision to a managed server process. TERMINATE destroys the
 * process and DISCONNECT detaches it, leaving it running.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope

internal class JupyterServerExecutionImplStopOrDetachClosure1x1(
  private val decision: ProcessCloseConfirmation,
  private val processHandler: JupyterManagedServerProcessHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    when (decision) {
      // ASK is not a final choice at this point, so it is logged as an error and then handled the
      // same way as TERMINATE.
      ProcessCloseConfirmation.ASK -> {
        Logger.getInstance(CoroutineScope::class.java).error("Should choose terminate or detach, managed server is terminated")
        processHandler.destroyProcess()
      }
      ProcessCloseConfirmation.TERMINATE -> {
        processHandler.destroyProcess()
      }
      ProcessCloseConfirmation.DISCONNECT -> {
        processHandler.detachProcess()
      }
    }
  }
}
