/*
 * Runs Jupyter kernel tasks on the session that JupyterRuntimeService keeps for a notebook file,
 * and checks, interrupts or clears that session. execute finds the session and a child scope of
 * the file's execution queue, then sends the source with the task's callbacks plus a finishing
 * callback. It suspends until that callback's result completes, and disposes the callback
 * afterwards.
 */
package com.intellij.jupyter.core.kernel.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.queue.JupyterFileExecutionQueue
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterCellExecutionCallbackFactory
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope

object JupyterKernelTaskExecutor {
  fun isKernelStarted(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): Boolean {
    return JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile.file) != null
  }

  suspend fun cancelCurrentCellExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile.file)?.interrupt()
  }

  suspend fun killExecutor(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    // Waits for what clearRuntime returns, if anything, to finish before returning.
    JupyterRuntimeService.getInstance(project).clearRuntime(notebookVirtualFile.file)?.join()
  }

  suspend fun execute(task: JupyterKernelTask, overrideNotebookSession: JupyterNotebookSession? = null): JupyterTaskExecutorResult {
    // A missing project, session or queue each ends the call with Aborted instead of throwing.
    val project = task.project ?: return JupyterTaskExecutorResult.Aborted
    // A passed-in session takes precedence over the runtime service's session.
    val session = overrideNotebookSession ?: JupyterRuntimeService.getInstance(project).getSession(task.notebookVirtualFile.file)
    ?: return JupyterTaskExecutorResult.Aborted
    val taskScope = (JupyterFileExecutionQueue.getInstance(project, task.notebookVirtualFile) ?: return JupyterTaskExecutorResult.Aborted).scope.childScope("JupyterTaskExecutor: ${task.source}")
    val executionCallback = JupyterFinishKernelExecutionCallback(taskScope)
    // Registered under the session, so the callback is disposed if the session is disposed first.
    Disposer.register(session as Disposable, executionCallback)
    try {
      val callbacks = initCallbacks(task)
      session.execute(task.source, callbacks = callbacks + executionCallback, silent = task.options.silent)
      return executionCallback.result.await()
    } finally {
      // Runs even if awaiting is cancelled or execute throws.
      Disposer.dispose(executionCallback)
    }
  }

  private fun initCallbacks(task: JupyterKernelTask): List<JupyterExecutionCallback> {
    // With ignoreOutput, no factory callbacks are created; only the task's own callbacks are used.
    if (task.options.ignoreOutput) return task.callbacks

    // Factories that return null are skipped, and factory callbacks come before the task's
    // callbacks.
    return JupyterCellExecutionCallbackFactory.EP_NAME.extensionList.mapNotNullTo(mutableListOf()) { factory ->
      factory.create(task)
    }.apply {
      addAll(task.callbacks)
    }
  }
}
