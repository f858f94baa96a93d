/*
 * Bridges Jupyter debug events to a suspended coroutine: the callback listens on the channel it is
 * given, and the first event that passes the predicate is logged to the session and returned
 * through the continuation.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Callback that resumes [cont] with a debug event matching [predicate] (any event when [predicate] is null).
 */
class DebugEventCallback internal constructor(
  eventChannel: JupyterMessageChannel,
  private val predicate: ((JupyterMessage) -> Boolean)?,
  private val session: JupyterNotebookSession,
  private val cont: CancellableContinuation<JupyterMessage>,
) : JupyterExecutionCallbackAdapter() {
  override val channel: JupyterMessageChannel = eventChannel

  override fun onDebugEvent(message: JupyterMessage) {
    // A null predicate takes the first event, while an event that fails the check is ignored and
    // waiting goes on for the next one.
    if (predicate == null || predicate.invoke(message)) {
      session.writeToDebugLog(message)
      // Finalizing comes before resuming, so the callback is finished before the caller's
      // coroutine runs again.
      finalizeCallback()
      cont.resume(message)
    }
  }
}
