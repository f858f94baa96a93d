/*
 * Reusable suspend action that, when invoked, looks up the execution queue for the captured
 * notebook file in the runtime service's project and kills that queue's execution. It does not use
 * the passed coroutine scope.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterFileExecutionQueue
import kotlinx.coroutines.CoroutineScope

internal class JupyterRuntimeServiceCreateManagedServerSessionClosure2x1(
  private val runtimeService: JupyterRuntimeService,
  private val file: BackedNotebookVirtualFile,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val executor = JupyterFileExecutionQueue.getInstance(runtimeService.project, file)
    executor.killExecution()
  }
}
