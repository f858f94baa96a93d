package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

/**
 * Callback of the debugged cell's execution: once the kernel replies that the cell has finished,
 * nothing is left to debug, so the debug session is stopped.
 */
internal class JupyterRemoteDebuggerAdapterExecuteCellClosure1x2(
  private val adapter: JupyterRemoteDebuggerAdapter,
) : JupyterExecutionCallbackAdapter() {
  override fun onExecuteReply(message: JupyterMessage) {
    JupyterRemoteDebugLog.LOG.debug("The debugged cell has finished.")
    val session = adapter.debugProcess.session
    // The session may already be stopped, for instance by the execution error handler, so stop is
    // not called twice.
    if (!session.isStopped) session.stop()
  }
}
