/*
 * A suspending function object that submits the debugged cell's code to the project's Jupyter
 * execution queue when it is invoked. The task takes the adapter's execution options and the
 * notebook's backing virtual file. It is given a second closure built from the same adapter, and
 * an error handler that ends the debug session.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.extensions.JupyterPsiCellExt
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import kotlinx.coroutines.CoroutineScope

internal class JupyterRemoteDebuggerAdapterExecuteCellClosure(
  private val adapter: JupyterRemoteDebuggerAdapter,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val project = adapter.debugProcess.session.project

    val task = JupyterExecutionTask(
      adapter.debugProcess.cellCode,
      adapter.cellExecutionOptions,
      {
        // If the cell fails, the error is logged and the session is stopped, so debugging ends
        // with the failed execution.
        JupyterRemoteDebugLog.LOG.info("Cell execution finished with the error: '$it'.")
        adapter.debugProcess.session.stop()
      },
      listOf(JupyterRemoteDebuggerAdapterExecuteCellClosure1x2(adapter)),
      with(JupyterPsiCellExt) { adapter.debugProcess.cell.getJupyterBackedVirtualFileOrThrow() },
      project = project
    )

    val queueManager = JupyterExecutionQueueManager.getInstance(project)
    queueManager.submitTask(task)
  }
}
