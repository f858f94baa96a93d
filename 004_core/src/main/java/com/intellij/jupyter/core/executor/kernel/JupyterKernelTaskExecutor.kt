/*
 * Runs a JupyterKernelTask on a notebook session and suspends until a finish callback delivers the
 * result. It can also interrupt the running task. The project and session are resolved first. Then
 * a child scope and a finish callback are created, and the callback is registered under the
 * session. The source is executed with the chosen callbacks and the result is awaited. The
 * callback is disposed on every exit from the try.
 */
package com.intellij.jupyter.core.executor.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterCellExecutionCallbackFactory
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.kernel.executor.JupyterFinishKernelExecutionCallback
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object JupyterKernelTaskExecutor {
  /**
   * If the manager has no session, nothing is interrupted.
   */
  suspend fun cancelCurrentTaskExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    val execManager = JupyterExecutionManager.getInstance(project, notebookVirtualFile)
    execManager.session?.interrupt()
  }

  suspend fun execute(scope: CoroutineScope, task: JupyterKernelTask, overrideNotebookSession: JupyterNotebookSession? = null): JupyterTaskExecutorResult {
    // A missing project or a missing session ends the task as Aborted without running anything.
    val project = task.project ?: return JupyterTaskExecutorResult.Aborted
    val notebookSession = overrideNotebookSession
                          ?: JupyterExecutionManager.getInstance(project, task.notebookVirtualFile).session
                          ?: return JupyterTaskExecutorResult.Aborted
    val executionScope = scope.childScope("JupyterTaskExecutor: ${task.source}")
    val finishCallback = JupyterFinishKernelExecutionCallback(executionScope)
    // This check comes before Disposer.register, so the callback is never registered under a
    // session that is already disposed.
    if (notebookSession.isDisposed) return JupyterTaskExecutorResult.Aborted
    // Registering ties the callback's lifetime to the session, so disposing the session also
    // disposes the callback.
    Disposer.register(notebookSession, finishCallback)
    try {
      // The finish callback goes last, after the request callbacks and the task's own callbacks.
      notebookSession.execute(task.source, callbacks = initCallbacks(task) + listOf(finishCallback), silent = task.options.silent)
      return finishCallback.result.await()
    }
    finally {
      // Disposal happens here so the callback is released on normal completion, on an exception,
      // and on coroutine cancellation alike.
      Disposer.dispose(finishCallback)
    }
  }

  private fun initCallbacks(task: JupyterKernelTask): List<JupyterExecutionCallback> {
    // With ignoreOutput set, only the task's own callbacks are used. Otherwise each registered
    // factory may add one callback, and factories returning null are skipped. Their callbacks come
    // before the task's own.
    return when {
      task.options.ignoreOutput -> task.callbacks
      else -> {
        val requestCallbacks = JupyterCellExecutionCallbackFactory.EP_NAME.extensionList.mapNotNull { it.create(task) }
        requestCallbacks + task.callbacks
      }
    }
  }
}
