package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.execution.process.ProcessEvent
import kotlinx.coroutines.CoroutineScope

// Notifies the handler's termination callback once the server process has ended.
internal class JupyterManagedServerProcessHandlerJupyterProcessListenerProcessTerminatedClosure(
  private val handler: JupyterManagedServerProcessHandler,
  private val event: ProcessEvent,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The handler is passed both as receiver and argument, with its destroy-on-terminate flag read
   * at the time the closure runs.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    handler.onServerTerminated(handler, event, handler.isDestroyedOnTerminate)
  }
}
