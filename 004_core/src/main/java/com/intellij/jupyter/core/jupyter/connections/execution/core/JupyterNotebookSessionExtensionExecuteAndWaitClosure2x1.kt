/*
 * Wraps one send-and-wait exchange as a suspending function: the request goes out through the
 * session with the callback, and the value that completes the callback's deferred becomes a
 * successful Result.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class JupyterNotebookSessionExtensionExecuteAndWaitClosure2x1(
  private val session: JupyterNotebookSession,
  private val request: JupyterMessage,
  private val callback: JupyterWaiterExecutionCallback<JupyterMessage>,
) : suspend (CoroutineScope) -> Result<JupyterMessage> {
  override suspend fun invoke(coroutineScope: CoroutineScope): Result<JupyterMessage> {
    // Sending and waiting run in the session's own scope
    return session.scope.async {
      val deferred  = callback.getDeferred()
      session.sendMessage(request, callback)
      // Exceptions from await, including cancellation, are thrown here rather than turned into a
      // failed Result.
      deferred.await()
    }.await().let {
      Result.success(it)
    }
  }
}
