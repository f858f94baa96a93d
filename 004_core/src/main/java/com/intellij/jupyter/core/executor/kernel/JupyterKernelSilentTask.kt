/*
 * Runs code on the kernel in silent mode and gathers its outputs in a collector, which the output
 * property exposes. An optional timeout limits the run. When it expires, the kernel's current
 * execution for this notebook is cancelled and the timeout is rethrown. A failed result has its
 * reason replaced by the error message from the collected outputs when one exists. Every callback,
 * the collector included, is disposed once execution ends.
 */
package com.intellij.jupyter.core.executor.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.nbformat.errorMessage
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.jupyter.core.kernel.executor.JupyterExecutionOutputCollector
import com.intellij.jupyter.core.kernel.executor.JupyterTaskBaseCallback
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * A null timeout means the run has no time limit. Priority defaults to HIGH.
 */
open class JupyterKernelSilentTask(source: String,
                                   notebookVirtualFile: BackedNotebookVirtualFile,
                                   project: Project,
                                   additionalCallbacks: List<JupyterTaskBaseCallback> = emptyList(),
                                   val timeout: Duration? = null,
                                   priority: JupyterTaskPriority = JupyterTaskPriority.HIGH
) : JupyterKernelTask(
  source,
  JupyterKernelTask.Options.silentExecution(priority),
  listOf(JupyterExecutionOutputCollector()) + additionalCallbacks,
  notebookVirtualFile,
  project
) {
  /**
   * The collector must stay first in the callback list for this cast to hold.
   */
  private val callback: JupyterExecutionOutputCollector
    get() = callbacks.first() as JupyterExecutionOutputCollector

  val output: JupyterOutputs get() = callback.output

  override suspend fun doExecuteTask(scope: CoroutineScope) = try {
    val result = if (timeout == null) {
      super.doExecuteTask(scope)
    }
    else {
      try {
        withTimeout(timeout) {
          super.doExecuteTask(scope)
        }
      }
      catch (t: TimeoutCancellationException) {
        // withTimeout only cancels the waiting coroutine, so the kernel execution is cancelled
        // separately here. The project must be non-null at this point.
        JupyterKernelTaskExecutor.cancelCurrentTaskExecution(project!!, notebookVirtualFile)
        // Rethrowing lets the timeout reach the caller, and the finally block still disposes the
        // callbacks.
        throw t
      }
    }
    if (result is JupyterTaskExecutorResult.Failed) {
      // If the outputs carry an error message, it replaces result.reason; otherwise the original
      // reason is kept.
      val errorMessage = output.errorMessage() ?: result.reason
      JupyterTaskExecutorResult.Failed(errorMessage)
    }
    else {
      result
    }
  }
  finally {
    callbacks.forEach { Disposer.dispose(it as Disposable) }
  }
}
