/*
 * Runs a kernel task's source on a notebook session and suspends until a finishing callback
 * supplies the result, and can also interrupt a session's current run. The execute method picks
 * the override session if one is given, and otherwise the session the execution manager holds for
 * the task's notebook. It then builds the callback list: extension-point callbacks first, then the
 * task's own, then the finishing callback. The finishing callback lives in a child coroutine scope
 * named after the source, and it is tied to the session's lifetime.
 */
package com.intellij.jupyter.core.executor.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterCellExecutionCallbackFactory
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.kernel.executor.JupyterFinishKernelExecutionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.project.Project
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.containers.addIfNotNull
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object JupyterKernelTaskExecutor {

  /**
   * interrupts the current execution of the notebook session
   */
  suspend fun cancelCurrentTaskExecution(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
  ) {
    // With no active session this returns quietly, so there is nothing to interrupt.
    val jupyterExecutionManager = JupyterExecutionManager.getInstance(project, notebookVirtualFile).session
                                  ?: return
    jupyterExecutionManager.interrupt()
  }

  /**
   * executes [JupyterKernelTask]
   *
   * @param scope parent scope of the task execution
   * @param task describes jupyter task
   * @param overrideNotebookSession allows forcing the task to execute on a particular notebook session
   * instead of the session of the task's notebook
   */
  suspend fun execute(
    scope: CoroutineScope,
    task: JupyterKernelTask,
    overrideNotebookSession: JupyterNotebookSession? = null,
  ): JupyterTaskExecutorResult {
    // A task without a project, or a notebook without a session, yields Aborted instead of
    // throwing.
    val project = task.project ?: return JupyterTaskExecutorResult.Aborted
    val notebookSession = overrideNotebookSession
                          ?: JupyterExecutionManager.getInstance(project, task.notebookVirtualFile).session
                          ?: return JupyterTaskExecutorResult.Aborted

    val taskExecutionScope = scope.childScope("JupyterTaskExecutor: ${task.source}")

    val finishKernelExecutionCallback = JupyterFinishKernelExecutionCallback(taskExecutionScope)
    // Registered as a child of the session, the callback is disposed along with the session; the
    // finally block also disposes it whether the await returns, throws or is cancelled.
    Disposer.register(notebookSession, finishKernelExecutionCallback)
    try {
      // The finishing callback goes last, so it comes after every output-handling callback in the
      // list.
      val callbacks = initCallbacks(task) + listOf(finishKernelExecutionCallback)
      notebookSession.execute(task.source, callbacks = callbacks, silent = task.options.silent)
      // Suspends until the finishing callback completes its result deferred.
      return finishKernelExecutionCallback.result.await()
    }
    finally {
      Disposer.dispose(finishKernelExecutionCallback)
    }
  }

  private fun initCallbacks(task: JupyterKernelTask): List<JupyterExecutionCallback> {
    // Ignoring output skips every extension factory, leaving only the task's own callbacks.
    return if (task.options.ignoreOutput) {
      task.callbacks
    }
    else {
      buildList {
        for (factory in JupyterCellExecutionCallbackFactory.EP_NAME.extensionList) {
          // A factory that returns null contributes nothing for this task.
          addIfNotNull(factory.create(task))
        }
        addAll(task.callbacks)
      }
    }
  }
}
