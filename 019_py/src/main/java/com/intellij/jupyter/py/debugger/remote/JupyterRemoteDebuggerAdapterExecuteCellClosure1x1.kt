package com.intellij.jupyter.py.debugger.remote

/**
 * Error handler of the debugged cell's execution task: any execution error ends the whole debug
 * session, since the cell code is the only thing being debugged.
 */
internal class JupyterRemoteDebuggerAdapterExecuteCellClosure1x1(
  private val adapter: JupyterRemoteDebuggerAdapter,
) : suspend (Exception) -> Unit {
  override suspend fun invoke(error: Exception) {
    JupyterRemoteDebugLog.LOG.info("Cell execution finished with the error: '$error'.")
    // The error is only logged at info level; the debug session is stopped whatever the error was.
    adapter.debugProcess.session.stop()
  }
}
