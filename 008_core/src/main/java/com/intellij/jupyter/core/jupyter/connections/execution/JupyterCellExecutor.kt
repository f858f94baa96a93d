/*
 * Runs one notebook execution task and returns a deferred that tells whether it succeeded. Each
 * task first gets an increasing id, which is recorded against its cell. A pluggable alternative
 * executor then gets the first chance to run it. Otherwise the source goes to a kernel session,
 * with output, reply, notification and result callbacks attached. The three per-cell maps are
 * shared with the output and reply callbacks, which also receive the task id. When an alternative
 * executor fails, the remaining queued tasks are reported to the provider as canceled.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.JupyterCellExecuteReplyCallback
import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.JupyterCellOutputUpdateCallback
import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.JupyterCellResultUserNotificationCallback
import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.JupyterCellResultWaiterCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterCellExecutionCallbackFactory
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.util.containers.addIfNotNull
import java.time.ZonedDateTime
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await

/**
 * The two lambdas connect this executor to its task queue: one pushes new tasks (optionally to the
 * front), and the other returns the tasks still waiting.
 */
class JupyterCellExecutor(
  private val file: BackedNotebookVirtualFile,
  private val project: Project,
  private val scope: CoroutineScope,
  private val submitTasksAndStart: (tasks: List<JupyterExecutionTask>, prepend: Boolean) -> Unit,
  private val getRemainingTasks: () -> List<JupyterExecutionTask>,
) : Disposable {
  internal val messageTracker: MessageTracker = MessageTracker.getInstance(project)
  /**
   * Registering each map with this executor as parent ties its lifetime to the executor's
   * disposal.
   */
  private val shouldClearCellsMap = NotebookIntervalPointerConcurrentMap<Boolean>(project.messageBus, this)
  private val lastStoppedTimeForCell = NotebookIntervalPointerConcurrentMap<ZonedDateTime>(project.messageBus, this)

  private val lastTaskIdForCell = NotebookIntervalPointerConcurrentMap<Int>(project.messageBus, this)
  /**
   * Ids start at 1 because incrementAndGet runs before the first use.
   */
  private val taskCounter = AtomicInteger(0)

  /**
   * For example, two tasks queued for the same cell get ids 1 and 2, and the cell's entry ends up
   * as 2. A task without a cell pointer still uses up an id but leaves no map entry.
   */
  suspend fun executeTask(task: JupyterExecutionTask): CompletableDeferred<Boolean> {
    val taskId = taskCounter.incrementAndGet()

    task.options.cellPointer?.let { cell ->
      lastTaskIdForCell[cell] = taskId
    }

    val result = task.resultWaiter
    // A null result means no alternative executor took the task, so it falls through to the kernel
    // path.
    val alternativeExecutionResult: JupyterTaskExecutorResult? = JupyterTaskExecutorProvider.executeIfApplicable(task)
    if (alternativeExecutionResult == null) {
      return executeStandardJupyterTask(task, result, taskId)
    }

    when (alternativeExecutionResult) {
      is JupyterTaskExecutorResult.Failed -> processAlternativeExecutorFailure(alternativeExecutionResult, task, result)
      is JupyterTaskExecutorResult.FinishedSuccessfully -> processAlternativeExecutorSuccess(alternativeExecutionResult, result)
      is JupyterTaskExecutorResult.Aborted -> result.complete(false)
    }
    // On all three alternative branches, the deferred is already completed when it is returned.
    return result
  }

  /**
   * Reports the error to the task, reports the remaining queued tasks as canceled, and then
   * resolves the result as false.
   */
  private suspend fun processAlternativeExecutorFailure(
    alternativeExecutionResult: JupyterTaskExecutorResult.Failed,
    task: JupyterExecutionTask,
    result: CompletableDeferred<Boolean>,
  ) {
    // The launch is not awaited, so the running-cell status may be cleared after the result below
    // has completed.
    scope.launch(Dispatchers.EDT) {
      onInternalError(file, project)
    }
    task.onError(RuntimeException("JupyterTaskExecutorResult.Failed(${alternativeExecutionResult.reason})"))
    val canceledTasks = getRemainingTasks.invoke()
    JupyterTaskExecutorProvider.onTasksCanceled(task, canceledTasks)
    result.complete(value = false)
  }

  private fun processAlternativeExecutorSuccess(
    alternativeExecutionResult: JupyterTaskExecutorResult.FinishedSuccessfully,
    result: CompletableDeferred<Boolean>,
  ) {
    // The result completes before the child tasks are submitted. Passing true for prepend places
    // those children ahead of tasks already waiting.
    result.complete(true)
    if (alternativeExecutionResult.childTasks.isEmpty()) {
      return
    }
    submitTasksAndStart.invoke(alternativeExecutionResult.childTasks, true)
  }

  private suspend fun executeStandardJupyterTask(
    task: JupyterExecutionTask,
    result: CompletableDeferred<Boolean>,
    taskId: Int,
  ): CompletableDeferred<Boolean> {
    // A null source is treated as success with nothing to run, so no session is opened and no
    // listener is notified.
    val taskSource = task.source.await()
    if (taskSource == null) {
      result.complete(true)
      return result
    }

    val jupyterRuntimeService: JupyterRuntimeService = JupyterRuntimeService.getInstance(project)
    // Output is cleared when needed before any session is requested, so it is cleared even if the
    // session later turns out to be unavailable.
    JupyterCellOutputUtils.clearOutputIfNecessary(task)
    // If the kernel has terminated, the task is retried once with a second session factory. A
    // second termination propagates out of this method.
    try {
      executeStandardJupyterTaskExecuteTask(JupyterCellExecutorExecuteStandardJupyterTaskClosure2, jupyterRuntimeService, task, result, taskSource, taskId)
    }
    catch (e: JupyterKernelTerminatedException) {
      executeStandardJupyterTaskExecuteTask(JupyterCellExecutorExecuteStandardJupyterTaskClosure4, jupyterRuntimeService, task, result, taskSource, taskId)
    }
    // The listener is notified only after the execute call has returned, and never for tasks that
    // ignore output.
    if (!task.options.ignoreOutput) {
      project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionStarted(task)
    }
    return result
  }

  private fun executeViaSession(
    notebookSession: JupyterNotebookSession,
    taskSource: String,
    task: JupyterExecutionTask,
    taskId: Int,
    result: CompletableDeferred<Boolean>,
  ) {
    // Tasks that ignore output get only their own callbacks, so the default callbacks, including
    // the one holding result, are not attached. Otherwise the order is extension-created
    // callbacks, then the defaults, then the task's own.
    val threadExecutionCallbacks =
      (if (task.options.ignoreOutput) task.callbacks
      else run {
        buildList<JupyterExecutionCallback> {
          for (it in JupyterCellExecutionCallbackFactory.EP_NAME.extensionList) {
            addIfNotNull(it.create(task))
          }
          addAll(defaultCallbacks(task, taskId, result))
          addAll(task.callbacks)
        }
      })
    notebookSession.execute(taskSource, JupyterCellExecutorExecuteViaSessionClosure(task, this, notebookSession),
                            threadExecutionCallbacks, task.options.silent)
  }

  /**
   * Waiting on EDT means the cell shows ABORTED before the result resolves to false.
   */
  private suspend fun markTaskAborted(task: JupyterExecutionTask, result: CompletableDeferred<Boolean>) {
    task.options.cellPointer?.let {
      withContext(Dispatchers.EDT) {
        JupyterInlayProgressStatusManager.getInstance(project).executionStopped(it, task.notebookVirtualFile,
                                                                                JupyterExecutionStatus.ABORTED, ZonedDateTime.now())
      }
    }
    result.complete(false)
  }

  /**
   * The output and reply callbacks share taskId and the same per-cell maps; the last callback
   * holds result.
   */
  private fun defaultCallbacks(task: JupyterExecutionTask, taskId: Int, result: CompletableDeferred<Boolean>): MutableList<JupyterExecutionCallback> =
    mutableListOf(
      JupyterCellOutputUpdateCallback(project, task, taskId, lastTaskIdForCell, lastStoppedTimeForCell, shouldClearCellsMap, messageTracker),
      JupyterCellExecuteReplyCallback(task, taskId, lastTaskIdForCell, messageTracker, lastStoppedTimeForCell),
      JupyterCellResultUserNotificationCallback(project, task),
      JupyterCellResultWaiterCallback(result)
    )

  /**
   * The project is checked because this runs later in a launched coroutine, by which point the
   * project may have been disposed.
   */
  private fun onInternalError(notebookVirtualFile: BackedNotebookVirtualFile, project: Project) {
    if (project.isDisposed) {
      return
    }
    JupyterInlayProgressStatusManager.getInstance(project).clearStatusForEachRunningCell(notebookVirtualFile)
  }

  /**
   * Nothing is released here directly. The per-cell maps are registered with this executor as
   * their parent.
   */
  override fun dispose() {
  }

  companion object {
    /**
     * Runs code with the silent flag always set and a fixed closure, with no task, id or default
     * callbacks involved.
     */
    @Throws(JupyterKernelTerminatedException::class)
    fun silentExecuteViaSession(notebookSession: JupyterNotebookSession, taskSource: String, callbacks: List<JupyterExecutionCallback> = emptyList()) =
        notebookSession.execute(taskSource, JupyterCellExecutorCompanionSilentExecuteViaSessionClosure, callbacks, true)
  }

  /**
   * The session factory is an extension on the runtime service. When it yields null, the task is
   * marked aborted instead of run.
   */
  private suspend fun executeStandardJupyterTaskExecuteTask(sessionFactory: suspend JupyterRuntimeService.(virtualFile: BackedNotebookVirtualFile) -> JupyterNotebookSession?, jupyterRuntimeService: JupyterRuntimeService, task: JupyterExecutionTask, result: CompletableDeferred<Boolean>, taskSource: String, taskId: Int) {
    val virtualFileForSession = task.virtualFileForSession
    val session = jupyterRuntimeService.sessionFactory(virtualFileForSession)
    if (session == null) {
      markTaskAborted(task, result)
    }
    else {
      executeViaSession(session, taskSource, task, taskId, result)
    }
  }
}
