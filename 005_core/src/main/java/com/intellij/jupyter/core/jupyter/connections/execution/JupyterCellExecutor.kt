/*
 * Runs notebook execution tasks, either through an alternative executor picked by
 * JupyterTaskExecutorProvider or through a Jupyter kernel session. executeTask numbers each task,
 * records it against its cell, and then branches. Alternative results complete the task's deferred
 * at once: a failure reports the remaining tasks as canceled, and a success submits child tasks.
 * The standard path awaits the source, clears output, obtains a session and sends the code with a
 * list of callbacks. The three per-cell maps are shared with every JupyterTaskCallback, which is
 * handed the task's deferred.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.withChildScope
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.JupyterTaskCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterCellExecutionCallbackFactory
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.containers.addIfNotNull
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await

/**
 * The two function parameters come from the caller. submitTasksAndStart receives the child tasks
 * of a successful alternative run, with start set to true. getRemainingTasks is read only when an
 * alternative run fails, to report those tasks as canceled.
 */
class JupyterCellExecutor(
  private val file: BackedNotebookVirtualFile,
  private val project: Project,
  private val scope: CoroutineScope,
  private val submitTasksAndStart: (tasks: List<JupyterExecutionTask>, start: Boolean) -> Unit,
  private val getRemainingTasks: () -> List<JupyterExecutionTask>,
) : Disposable {
  /**
   * The three maps are keyed by cell interval pointers and created with this executor as their
   * Disposable. They are not read here, only passed to each JupyterTaskCallback.
   */
  private val shouldClearCellsMap: NotebookIntervalPointerConcurrentMap<Boolean> =
    NotebookIntervalPointerConcurrentMap(project.messageBus, this)

  private val lastStoppedTimeForCell =
    NotebookIntervalPointerConcurrentMap<ZonedDateTime>(project.messageBus, this)

  private val lastTaskIdForCell = NotebookIntervalPointerConcurrentMap<Int>(project.messageBus, this)

  /**
   * incrementAndGet runs before first use, so the first task gets id 1, the second gets 2, and ids
   * are unique within one executor.
   */
  private val taskCounter = AtomicInteger(0)

  suspend fun executeTask(task: JupyterExecutionTask): CompletableDeferred<Boolean> {
    task.id = this.taskCounter.incrementAndGet()

    // A later task for the same cell overwrites this entry. Tasks without a cell pointer are not
    // recorded.
    task.options.cellPointer?.let { lastTaskIdForCell[it] = task.taskId }

    val result = task.resultWaiter

    // A null result means no alternative executor took the task, so it goes down the standard
    // kernel path.
    val alternativeExecutionResult: JupyterTaskExecutorResult? =
      JupyterTaskExecutorProvider.executeIfApplicable(task)

    val _0 =
      when (alternativeExecutionResult) {
        null -> {
          this.executeStandardJupyterTask(task, result)
          // The standard branch returns here, so the value of the when expression is discarded.
          return result
        }
        is JupyterTaskExecutorResult.Failed ->
          this.processAlternativeExecutorFailure(alternativeExecutionResult, task, result)
        is JupyterTaskExecutorResult.FinishedSuccessfully ->
          this.processAlternativeExecutorSuccess(alternativeExecutionResult, result)
      }

    return result
  }

  private suspend fun processAlternativeExecutorFailure(
    alternativeExecutionResult: JupyterTaskExecutorResult.Failed,
    task: JupyterExecutionTask,
    result: CompletableDeferred<Boolean>,
  ) {
    // This is launched on the EDT without waiting, so cell statuses are cleared while the failure
    // is still being reported.
    this.scope.launch(Dispatchers.EDT) { this@JupyterCellExecutor.onInternalError(this@JupyterCellExecutor.file, this@JupyterCellExecutor.project) }
    task.onError(RuntimeException("JupyterTaskExecutorResult.Failed(${alternativeExecutionResult.reason})"))
    val canceledTasks = this.getRemainingTasks()
    // The remaining tasks are read once and reported as canceled, with this task as the trigger.
    // The result is completed with false only afterwards.
    JupyterTaskExecutorProvider.onTasksCanceled(trigger = task, canceledTasks = canceledTasks)
    result.complete(false)
  }

  private fun processAlternativeExecutorSuccess(
    alternativeExecutionResult: JupyterTaskExecutorResult.FinishedSuccessfully,
    result: CompletableDeferred<Boolean>,
  ) {
    // The parent is completed before its children are submitted, so its waiter does not depend on
    // them.
    result.complete(true)
    val childTasks = alternativeExecutionResult.childTasks
    if (childTasks.isEmpty()) return

    this.submitTasksAndStart(childTasks, true)
  }

  private suspend fun executeStandardJupyterTask(
    task: JupyterExecutionTask,
    result: CompletableDeferred<Boolean>,
  ): CompletableDeferred<Boolean> {
    val taskSource  = task.source.await()

    // A null source counts as success, and nothing is sent to the kernel.
    if (taskSource == null) {
      result.complete(true)
      return result
    }

    val jupyterRuntimeService = JupyterRuntimeService.getInstance(this.project)

    JupyterCellOutputUtils.clearOutputIfNecessary(task)

    // Only one retry is made. A second termination propagates out of executeTask, and
    // executionStarted is then not published.
    try {
      this.executeStandardJupyterTaskExecuteTask(
        jupyterRuntimeService,
        task,
        result,
        taskSource,
        JupyterCellExecutorExecuteStandardJupyterTaskClosure2,
      )
    } catch (e: JupyterKernelTerminatedException) {
      // The kernel was terminated: retry with the other session factory
      this.executeStandardJupyterTaskExecuteTask(
        jupyterRuntimeService,
        task,
        result,
        taskSource,
        JupyterCellExecutorExecuteStandardJupyterTaskClosure4,
      )
    }

    // This is also published when no session was obtained and the task was marked aborted, because
    // that path returns normally.
    if (!task.options.ignoreOutput) {
      this.project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionStarted(task)
    }
    return result
  }

  private fun executeViaSession(
    notebookSession: JupyterNotebookSession,
    taskSource: String,
    task: JupyterExecutionTask,
    result: CompletableDeferred<Boolean>,
  ) {
    // With ignoreOutput set, only the task's own callbacks are used. Otherwise the order is:
    // factory callbacks, then the JupyterTaskCallback, then task.callbacks.
    val callbacks = when {
      task.options.ignoreOutput -> task.callbacks
      else -> {
        val taskCallbacks = mutableListOf<JupyterExecutionCallback>()

        for (callbackFactory in JupyterCellExecutionCallbackFactory.EP_NAME.extensionList) {
          taskCallbacks.addIfNotNull(callbackFactory.create(task))
        }

        val taskCallback = this.scope.withChildScope("JupyterTaskCallback scope") { cs ->
          JupyterTaskCallback(
            project = this.project,
            scope = cs,
            task = task,
            result = result,
            lastTaskIdForCell = this.lastTaskIdForCell,
            lastStoppedTimeForCell = this.lastStoppedTimeForCell,
            shouldClearCellsMap = this.shouldClearCellsMap,
            messageTracker = notebookSession.messageTracker,
          )
        }

        // Registering the callback under this executor disposes it together with the executor.
        Disposer.register(this, taskCallback)

        taskCallbacks.add(taskCallback)
        taskCallbacks.addAll(task.callbacks)

        taskCallbacks
      }
    }

    notebookSession.execute(taskSource, JupyterCellExecutorExecuteViaSessionClosure(task, notebookSession), callbacks, task.options.silent)
  }

  /**
   * Shows ABORTED with the current time on the cell's inlay, switching to the EDT for that, then
   * completes the result with false. Without a cell pointer it only completes the result.
   */
  private suspend fun markTaskAborted(task: JupyterExecutionTask, result: CompletableDeferred<Boolean>) {
    val cellPointer = task.options.cellPointer

    if (cellPointer != null) {
      withContext(Dispatchers.EDT) {
        JupyterInlayProgressStatusManager.getInstance(this@JupyterCellExecutor.project).executionStopped(
          pointer = cellPointer,
          virtualFile = task.notebookVirtualFile,
          status = JupyterExecutionStatus.ABORTED,
          endTime = ZonedDateTime.now(),
        )
      }
    }

    result.complete(false)
  }

  private fun onInternalError(notebookVirtualFile: BackedNotebookVirtualFile, project: Project) {
    // The check matters because this runs later on the EDT, after launch, when the project may
    // already be disposed.
    if (project.isDisposed) return
    JupyterInlayProgressStatusManager.getInstance(project).clearStatusForEachRunningCell(notebookVirtualFile)
  }

  override fun dispose() {}

  private suspend fun executeStandardJupyterTaskExecuteTask(
    jupyterRuntimeService: JupyterRuntimeService,
    task: JupyterExecutionTask,
    result: CompletableDeferred<Boolean>,
    taskSource: String,
    sessionFactory: suspend (JupyterRuntimeService, BackedNotebookVirtualFile) -> JupyterNotebookSession?,
  ) {
    // On cancellation the task is marked aborted first and the exception is rethrown, so coroutine
    // cancellation still propagates and the waiter is not left pending.
    val notebookSession = try {
      sessionFactory(jupyterRuntimeService, task.virtualFileForSession)
    } catch (t: CancellationException) {
      this.markTaskAborted(task, result)
      throw t
    }

    // No session means the task is aborted and its result is false.
    if (notebookSession == null) {
      this.markTaskAborted(task, result)
      return
    }

    this.executeViaSession(notebookSession, taskSource, task, result)
  }

  companion object {
    /**
     * Runs code silently with no task, result or cell state, using the given callbacks, which
     * default to none. JupyterKernelTerminatedException is passed to the caller.
     */
    @Throws(JupyterKernelTerminatedException::class)
    fun silentExecuteViaSession(
      notebookSession: JupyterNotebookSession,
      taskSource: String,
      callbacks: List<JupyterExecutionCallback> = emptyList(),
    ) {
      notebookSession.execute(taskSource, JupyterCellExecutorCompanionSilentExecuteViaSessionClosure, callbacks, silent = true)
    }
  }
}
