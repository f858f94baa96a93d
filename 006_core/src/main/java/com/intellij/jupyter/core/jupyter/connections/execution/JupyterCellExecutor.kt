/*
 * Runs one queued notebook task. Each task gets a fresh id from the shared counter, recorded
 * against its cell. The task is first offered to an alternative executor, and only when none takes
 * it is its source sent to a kernel session with a chain of callbacks. The returned deferred is
 * the task's own result waiter. Alternative outcomes complete it directly: false on failure, after
 * the remaining queue is reported as canceled, and true on success, after which any child tasks
 * are resubmitted through the injected submit function.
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
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.util.containers.addIfNotNull
import java.time.ZonedDateTime
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.future.await

/**
 * Provides the ability to execute cell task either using standard Jupyter execution approach
 * or using an alternative executor from [JupyterTaskExecutorProvider].
 */
internal class JupyterCellExecutor(
  private val file: BackedNotebookVirtualFile,
  private val project: Project,
  private val scope: CoroutineScope,
  internal val messageTracker: MessageTracker,
  private val shouldClearCellsMap: NotebookIntervalPointerConcurrentMap<Boolean>,
  private val lastStoppedTimeForCell: NotebookIntervalPointerConcurrentMap<ZonedDateTime>,
  private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap<Int>,
  private val taskCounter: AtomicInteger,
  private val submitTasksAndStart: (List<JupyterExecutionTask>, Boolean) -> Unit,
  private val getRemainingTasks: () -> List<JupyterExecutionTask>,
) {
  /**
   * Executes the given [task].
   */
  suspend fun executeTask(task: JupyterExecutionTask): CompletableDeferred<Boolean> {
    // The counter is shared, so ids keep growing across all tasks. The same id and per-cell map
    // are handed to the output-update and execute-reply callbacks below.
    val taskId = taskCounter.incrementAndGet()
    task.options.cellPointer?.let {
      lastTaskIdForCell.set(it, taskId)
    }
    val result = task.resultWaiter
    // A null result means no alternative executor took the task, which selects the standard kernel
    // path.
    val alternativeExecutionResult = JupyterTaskExecutorProvider.executeIfApplicable(task)
    when (alternativeExecutionResult) {
      null -> executeStandardJupyterTask(task, result, taskId)
      is JupyterTaskExecutorResult.Failed -> processAlternativeExecutorFailure(alternativeExecutionResult, task, result)
      is JupyterTaskExecutorResult.FinishedSuccessfully -> processAlternativeExecutorSuccess(alternativeExecutionResult, result)
    }
    // Returning task.resultWaiter means callers holding the task and callers of this method
    // observe the same completion.
    return result
  }

  private fun processAlternativeExecutorFailure(
    alternativeExecutionResult: JupyterTaskExecutorResult.Failed,
    task: JupyterExecutionTask,
    result: CompletableDeferred<Boolean>,
  ) {
    // Running-cell status is cleared on the EDT asynchronously, so it may happen after this method
    // has already returned.
    scope.launch(Dispatchers.EDT) {
      onInternalError(file, project)
    }
    // The failure is reported to the task before other tasks are canceled, and the deferred is
    // completed with false only at the end.
    task.onError(RuntimeException("JupyterTaskExecutorResult.Failed(${alternativeExecutionResult.reason})"))
    // Whatever is still queued behind this task is handed to the provider as canceled.
    val canceledTasks = getRemainingTasks()
    JupyterTaskExecutorProvider.onTasksCanceled(task, canceledTasks)
    result.complete(false)
  }

  private fun processAlternativeExecutorSuccess(
    alternativeExecutionResult: JupyterTaskExecutorResult.FinishedSuccessfully,
    result: CompletableDeferred<Boolean>,
  ) {
    // The parent counts as finished before its children are queued. The true flag is passed
    // unchanged to submitTasksAndStart.
    result.complete(true)
    if (alternativeExecutionResult.childTasks.isEmpty()) {
      return
    }
    submitTasksAndStart(alternativeExecutionResult.childTasks, true)
  }

  private suspend fun executeStandardJupyterTask(
    task: JupyterExecutionTask,
    result: CompletableDeferred<Boolean>,
    taskId: Int,
  ): CompletableDeferred<Boolean> {
    // Suspends until the source is available. A null source means there is nothing to run, so the
    // task succeeds without touching a kernel or its output.
    val taskSource = task.source.await()
    if (taskSource == null) {
      result.complete(true)
      return result
    }

    val jupyterRuntimeService = JupyterRuntimeService.getInstance(project)

    // Runs before any session is obtained, so clearing happens even if getting the session then
    // throws.
    JupyterCellOutputUtils.clearOutputIfNecessary(task)

    try {
      val session = jupyterRuntimeService.getOrCreateSession(file)
      executeViaSession(session, taskSource, task, taskId, result)
    }
    catch (e: JupyterKernelTerminatedException) {
      val recreatedSession = jupyterRuntimeService.recreateSession(file)
      executeViaSession(recreatedSession, taskSource, task, taskId, result)
    }

    // The started event fires only after the code was handed to a session, and never for tasks
    // whose output is ignored.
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
    val ignoreOutput = task.options.ignoreOutput
    // With ignoreOutput only the task's own callbacks run, so no default callback, including the
    // result waiter, is attached. Otherwise the order is: non-null extension callbacks, then the
    // defaults, then the task's own.
    val callbacks = if (ignoreOutput) task.callbacks
                    else {
                      val list = mutableListOf<JupyterExecutionCallback>()
                      JupyterCellExecutionCallbackFactory.EP_NAME.extensionList.forEach {
                        list.addIfNotNull(it.create(task))
                      }
                      list.addAll(defaultCallbacks(task, taskId, result))
                      list.addAll(task.callbacks)
                      list
                    }

    // The silent option is forwarded unchanged to the session.
    notebookSession.execute(taskSource, JupyterCellExecutorExecuteViaSessionClosure(task, this, notebookSession), callbacks, task.options.silent)
  }

  private fun defaultCallbacks(
    task: JupyterExecutionTask,
    taskId: Int,
    result: CompletableDeferred<Boolean>,
  ): MutableList<JupyterExecutionCallback> {
    return mutableListOf<JupyterExecutionCallback>(
      JupyterCellOutputUpdateCallback(
        project, task, taskId, lastTaskIdForCell, lastStoppedTimeForCell, shouldClearCellsMap, messageTracker
      ),
      JupyterCellExecuteReplyCallback(task, taskId, lastTaskIdForCell, messageTracker, lastStoppedTimeForCell),
      JupyterCellResultUserNotificationCallback(project, task),
      JupyterCellResultWaiterCallback(result),
    )
  }

  private fun onInternalError(notebookVirtualFile: BackedNotebookVirtualFile, project: Project) {
    if (project.isDisposed) {
      return  // Exiting if the project is disposed
    }
    // Clears the status of every running cell in this notebook, not only the failed task's cell.
    JupyterInlayProgressStatusManager.getInstance(project).clearStatusForEachRunningCell(notebookVirtualFile)
  }
}
