package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelClientListener
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelState
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.settings.JupyterExecutionSettingsProvider
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles executing the tasks currently queued for a `BackedNotebookVirtualFile`
 *
 * Required because we only want to run one task at a time per file.
 *
 * Checks for:
 * - being already busy
 * - new incoming tasks
 * - silent tasks (tasks that don't want to interrupt the queue)
 */
class JupyterFileExecutionQueue(
  val project: Project,
  internal val scope: CoroutineScope,

  /**
   * File the queue runs for
   */
  val file: BackedNotebookVirtualFile,
) : Disposable {
  /**
   * Pending tasks to execute for this file.
   */
  private val taskQueues: ConcurrentLinkedDeque<JupyterExecutionTask> = ConcurrentLinkedDeque()

  /**
   * Tasks running ad hoc, which is done for tasks marked as "silent" so they don't interrupt the order inside the
   * task queue
   */
  private val silentTasks: MutableSet<JupyterExecutionTask> = ConcurrentCollectionFactory.createConcurrentSet()

  /**
   * If a task is being executed currently for this queue.
   */
  private val isExecuting = AtomicBoolean(false)

  /**
   * If a cell is currently running, which will be reported before the kernel does
   */
  private val hasRunningCell = AtomicBoolean(false)

  /**
   * Represents the current cell that's getting executed, if any.
   *
   * This is most often found in the `taskQueues` linked deck but can also get executed on-the-fly. So we need it kept
   * in state.
   */
  internal val currentRunningCell = AtomicReference<NotebookIntervalPointer?>(null)

  /**
   * Whether an execution is running or pending; shared with the notebook model keeper
   */
  private val isExecutingOrPending = AtomicBooleanProperty(false)

  /**
   * Handles the progress statuses inside the cells
   */
  internal val inlayProgressStatusManager = JupyterInlayProgressStatusManager.getInstance(project)

  /**
   * Executes tasks associated in those `taskQueues`	
   */
  private val executor: JupyterCellExecutor =
    JupyterCellExecutor(file, project, scope, ::submitTasksAndStart, ::getRemainingTasks)
      .also { Disposer.register(this, it) }

  init {
    Disposer.register(this, JupyterExecutionNotebookModelKeeper(isExecutingOrPending, file))

    project.messageBus.connect(this)
      .subscribe(JupyterKernelClientListener.TOPIC, object : JupyterKernelClientListener {
        override fun onWebSocketClosed(sessionId: JupyterNotebookSessionId) {
          // A closed socket of this file's session cannot deliver results, so everything queued or
          // running for this file is cancelled; another notebook's socket leaves them be.
          if (JupyterRuntimeService.getInstance(project).getNotebookSession(file)?.sessionId != sessionId) return
          scope.launch {
            cancelExecutions()
          }
        }
      })
  }

  override fun dispose() {
    // Disposal cannot suspend, so purging runs in the scope; it needs the scope to still be
    // active.
    scope.launch {
      purgeQueue()
    }
  }

  /**
   * Queue up task, starting a coroutine that's waiting to run.
   *
   * @param waitToFill lets us run the execution loop later
   * @param addFirst adds the task as first in the queue instead of appending it at the end
   */
  fun submitTask(
    task: JupyterExecutionTask,
    waitToFill: Boolean = false,
    addFirst: Boolean = false,
  ) {
    // silent tasks chill in another corner so they don't interrupt the queue
    if (task.options.purpose == JupyterExecutionTask.Purpose.SILENT_EXECUTION) {
      // Silent tasks bypass the deque, the running-cell pointer and the submit notification, so
      // they neither wait for nor delay queued cells.
      executeSilentTask(task)
      return
    }

    onTaskQueued(task)
    if (addFirst) taskQueues.addFirst(task) else taskQueues.add(task)
    updateIsExecutingOrPending()

    // The pointer is overwritten on every submit, so after a batch it holds the last submitted
    // cell, not necessarily the one the executor is running.
    currentRunningCell.set(task.options.cellPointer)

    if (waitToFill) return

    processQueue()
  }

  private fun executeSilentTask(task: JupyterExecutionTask) {
    scope.launch {
      silentTasks.add(task)
      updateIsExecutingOrPending()
      val taskResult = executor.executeTask(task)
      // Removal happens on completion of the executor's result, not when the launch returns, so
      // the pending flag stays up for the whole silent run.
      taskResult.invokeOnCompletion {
        silentTasks.remove(task)
        updateIsExecutingOrPending()
      }
    }
  }

  fun submitTasksAndStart(tasks: Iterable<JupyterExecutionTask>, addFirst: Boolean = false) {
    // Passing waitToFill keeps each submit from launching its own loop; one processQueue call
    // below starts them all.
    tasks.forEach { submitTask(it, true, addFirst) }

    // only start processing if the first task has a notebook file
    tasks.firstOrNull()?.notebookVirtualFile?.let { processQueue() }
  }

  /**
   * Starts processing the queue
   */
  @Suppress("MemberVisibilityCanBePrivate")
  fun startExecution() = processQueue()

  /**
   * Checks with information provided by the kernel client and our internal following if we're still busy
   */
  fun isRunning(): Boolean {
    val kernelClient = JupyterRuntimeService
      .getInstance(project)
      .getNotebookSession(file)
      ?.internalClient

    // A null client or session counts as not busy.
    val hasRunningSession = kernelClient?.executionState == JupyterKernelState.BUSY

    // The local flag is set before the kernel reports BUSY, covering the gap right after a task
    // starts.
    return hasRunningCell.get() || hasRunningSession
  }

  /**
   * Remove lingering executions from queue and clear its cell execution queue state.
   */
  @Suppress("MemberVisibilityCanBePrivate")
  suspend fun cancelExecutions() {
    // stop queue...
    purgeQueue()

    // ... and kernel execution
    val currentCell = currentRunningCell.get() ?: return
    // Cleared before switching to the EDT so isRunning reports idle while the kernel cancel is
    // still under way.
    hasRunningCell.set(false)

    withContext(Dispatchers.EDT, JupyterFileExecutionQueueCancelExecutionsClosure2(this, currentCell))
  }

  internal fun getRemainingTasks(): List<JupyterExecutionTask> {
    return taskQueues.toList()
  }

  /**
   * Launches a coroutine that checks if the jobs should be executing right now and starts them.
   *
   * Assumes it was called when someone put jobs into the queue.
   */
  private fun processQueue(): Job =
    scope.launch {
      // execution already running (from a previous call to this function)
      if (isExecuting.get() && hasRunningCell.get()) return@launch

      // nothing to execute
      if (taskQueues.isEmpty()) return@launch

      // we're executing now!
      isExecuting.set(true)
      updateIsExecutingOrPending()

      val executionSettings = JupyterExecutionSettingsProvider.getSettings(project, file)

      try {
        // The loop drains until empty, so tasks submitted while it runs are picked up here rather
        // than by a second loop; a second processQueue call returns early only while both flags
        // are set.
        while (taskQueues.isNotEmpty()) {
          val task = taskQueues.poll() ?: break

          if (!task.options.silent) {
            hasRunningCell.set(true)
          }

          // Tasks run strictly one after another; await suspends this loop until the executor
          // reports success or failure.
          val taskResult = executor.executeTask(task).await()

          // A failed task empties the rest of the queue when the settings ask to stop on failure;
          // each dropped task is reported as cancelled through purgeQueue.
          if (!taskResult && executionSettings.stopExecutionsOnFailure) {
            purgeQueue()
            break
          }
        }
      }
      catch (t: Throwable) {
        // Errors stop the loop but are shown to the user instead of escaping the coroutine;
        // remaining tasks stay queued.
        JupyterNotification.displayAndLogError(project, t)
      }
      finally {
        // Runs on success, failure and cancellation alike, so the flags never stay set and block
        // the next processQueue call.
        currentRunningCell.set(null)
        hasRunningCell.set(false)
        isExecuting.set(false)
        updateIsExecutingOrPending()
      }
    }

  @Suppress("MemberVisibilityCanBePrivate")
  suspend fun purgeQueue() {
    // Tasks are taken out of the deque one by one and each is marked cancelled, so a task
    // submitted meanwhile is either cancelled here or stays queued.
    generateSequence { taskQueues.poll() }.toList().forEach {
      handleCancelledTask(it)
    }
    isExecuting.set(false)

    updateIsExecutingOrPending()
  }

  private suspend fun handleCancelledTask(task: JupyterExecutionTask) {
    withContext(Dispatchers.EDT, JupyterFileExecutionQueueHandleCancelledTaskClosure2(task, this))
  }

  private fun onTaskQueued(task: JupyterExecutionTask) {
    // Tasks without a cell pointer are queued without any progress inlay.
    if (!task.options.shouldNotifyWhenSubmitted) return

    val cellPointer = task.options.cellPointer ?: return
    inlayProgressStatusManager.executionSubmitted(cellPointer, task.notebookVirtualFile)
  }

  private fun updateIsExecutingOrPending() {
    // Pending covers the running loop, queued tasks and in-flight silent tasks together.
    isExecutingOrPending.set(isExecuting.get() || taskQueues.isNotEmpty() || silentTasks.isNotEmpty())
  }
}
