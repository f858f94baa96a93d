/*
 * Suspendable function object that holds a close decision and a process handler, then acts on the
 * handler when it is invoked with a CoroutineScope.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.CoroutineScope

/**
 * Terminates or detaches the managed server process according to the given decision.
 */
internal class JupyterLabManagedServerControllerStopOrDetachClosure(
  private val decision: ProcessCloseConfirmation,
  private val processHandler: JupyterManagedServerProcessHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    when (decision) {
      // DISCONNECT detaches from the process instead of destroying it.
      ProcessCloseConfirmation.DISCONNECT -> {
        logger<CoroutineScope>().debug("Invoke disposeProcess")
        processHandler.detachProcess()
      }
      ProcessCloseConfirmation.TERMINATE -> {
        logger<CoroutineScope>().debug("Invoke destroyProcess")
        processHandler.destroyProcess()
      }
      // ASK is not a final choice at this point. It is reported as an error and then handled the
      // same way as TERMINATE.
      ProcessCloseConfirmation.ASK -> {
        logger<CoroutineScope>().error("Should choose terminate or detach, managed server is terminated")
        processHandler.destroyProcess()
      }
    }
  }
}
