package com.intellij.jupyter.py.debugger.remote

import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XSuspendContext
import com.jetbrains.python.debugger.PyThreadInfo

/**
 * Suspend context of a remote Jupyter cell debug session.
 *
 * The active stack belongs to [threadInfo]; one execution stack is exposed per thread of [cellDebugProcess].
 */
class JupyterRemoteDebugContext(
    private val cellDebugProcess: JupyterCellDebugProcess,
    private val threadInfo: PyThreadInfo,
    private val debuggerAdapter: JupyterRemoteDebuggerAdapter,
  ) : XSuspendContext() {

  /**
   * A new stack is built on every call; nothing is cached.
   */
  override fun getActiveExecutionStack(): XExecutionStack {
    return JupyterRemoteExecutionStack(cellDebugProcess, threadInfo, debuggerAdapter)
  }

  override fun getExecutionStacks(): Array<XExecutionStack> {
    val threads = cellDebugProcess.threads
    // With no threads, the shared empty array is returned instead of allocating one.
    return if (threads.isEmpty()) {
      XExecutionStack.EMPTY_ARRAY
    } else {
      // The lambda's threadInfo shadows the constructor's, so each stack gets its own thread.
      threads.map<PyThreadInfo, XExecutionStack> { threadInfo -> JupyterRemoteExecutionStack(cellDebugProcess, threadInfo, debuggerAdapter) }.toTypedArray()
    }
  }
}
