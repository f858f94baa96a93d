/*
 * Wraps a kill request as a suspend function value, so a caller can run it with a coroutine scope
 * to stop execution of one notebook file.
 */
package com.intellij.jupyter.core.executor.kernel.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import kotlinx.coroutines.CoroutineScope

/**
 * Kills the execution of the given notebook file.
 */
internal class JupyterRuntimeServiceCreateManagedServerSessionClosure2x1(
  private val runtimeService: JupyterRuntimeService,
  private val file: BackedNotebookVirtualFile,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Looks up the execution manager by the runtime service's project and this file.
    JupyterExecutionManager.getInstance(runtimeService.project, file).killExecution()
  }
}
