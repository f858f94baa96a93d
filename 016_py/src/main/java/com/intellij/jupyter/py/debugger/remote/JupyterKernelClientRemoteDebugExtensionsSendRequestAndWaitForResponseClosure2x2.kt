/*
 * A one-shot callback that turns the kernel's asynchronous debug replies into a result for a
 * suspended coroutine. The notebook session delivers each debug reply to onDebugReply, and the
 * matching reply is written to the session's debug log before the waiting coroutine gets it.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// Resumes the continuation with the first debug reply accepted by the predicate, then disposes itself.
class JupyterKernelClientRemoteDebugExtensionsSendRequestAndWaitForResponseClosure2x2 internal constructor(
  private val predicate: ((JupyterMessage) -> Boolean)?,
  private val notebookSession: JupyterNotebookSession,
  private val cont: CancellableContinuation<JupyterMessage>,
) : JupyterExecutionCallbackAdapter() {
  override fun onDebugReply(message: JupyterMessage) {
    // A null predicate makes the safe call yield null, and null != false is true, so every reply
    // matches when no filter is given.
    if (predicate?.invoke(message) != false) {
      notebookSession.writeToDebugLog(message)
      // A continuation can be resumed only once, and a second resume throws, so the callback is
      // disposed before resuming.
      Disposer.dispose(this)
      cont.resume(message)
    }
  }
}
