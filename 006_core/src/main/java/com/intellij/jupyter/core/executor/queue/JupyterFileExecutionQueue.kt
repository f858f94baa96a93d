/*
 * Runs execution tasks for one notebook file one at a time, through a priority queue drained by a
 * single coroutine. submitTask adds a JupyterTaskDeferred under the queue lock and signals a
 * one-slot channel. The consumer loop then polls tasks in priority-then-submission order, runs
 * each through executeTask and completes its result deferred. Before each poll, prepareRunTask
 * asks listeners whether the head task may start, and a veto kills the whole queue.
 * interruptExecution drops queued cell executions and waits for the running task, while
 * killExecution drops every queued task and clears the kernel runtime.
 */
package com.intellij.jupyter.core.executor.queue

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.kernel.JupyterKernelTaskExecutor
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.executor.task.JupyterTaskPurpose
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.settings.JupyterExecutionSettingsProvider
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.or
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.project.Project
import com.intellij.util.cancelOnDispose
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.supervisorScope
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class JupyterFileExecutionQueue(
  val project: Project,
  internal val scope: CoroutineScope,
  val file: BackedNotebookVirtualFile,
) : Disposable {
  companion object {
    /**
     * Delegates to JupyterExecutionQueueStore; the result may be null.
     */
    fun getInstance(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterFileExecutionQueue? {
      return JupyterExecutionQueueStore.getInstance(project)
        .getOrInitNotebookTaskManager(notebookVirtualFile)
    }
  }

  /**
   * Each submission takes the next value as its taskNumber, which breaks ties between tasks of
   * equal priority.
   */
  private val taskGenerator = AtomicInteger(0)

  /**
   * Only executeTask sets and clears this, around a single task run; isTaskExecuting exposes it as
   * a boolean for isExecutedOrQueued.
   */
  private val currentRunningTask = AtomicProperty<JupyterTaskDeferred?>(null)
  private val isTaskExecuting = currentRunningTask.transform { it != null }

  private val hasQueuedCells = AtomicBooleanProperty(false)
  val isExecutedOrQueued: ObservableProperty<Boolean> = isTaskExecuting.or(hasQueuedCells)

  /**
   * Adds, polls and clears lock on this queue; the head is the smallest element by
   * JupyterTaskDeferred.compareTo.
   */
  private val taskQueue: PriorityQueue<JupyterTaskDeferred> = PriorityQueue()

  /**
   * Capacity 1 with trySend folds several submissions made while the consumer is busy into one
   * pending wake-up. That is enough, because each wake-up drains the whole queue.
   */
  private val taskChannel = Channel<Unit>(capacity = 1)

  /**
   * Closing the channel ends consumeEach once the current round is done; killExecution runs in the
   * background because dispose cannot suspend.
   */
  override fun dispose() {
    taskChannel.close()
    launchBackground {
      killExecution()
    }
  }

  init {
    // Only this coroutine runs tasks, so at most one task executes at a time; it is cancelled when
    // the queue is disposed.
    scope.launch {
      taskChannel.consumeEach {
        // The veto check runs before every poll, including the first, so each head task is vetted
        // just before it would start.
        prepareRunTask()
        while (true) {
          val taskDeferred = pollTask() ?: break
          executeTask(taskDeferred)
          prepareRunTask()
        }
        logger<CoroutineScope>().debug("Task queue became empty.")
        hasQueuedCells.set(false)
      }
    }.cancelOnDispose(this)
  }

  suspend fun submitTask(task: JupyterExecutionTask): CompletableDeferred<JupyterTaskExecutorResult> {
    hasQueuedCells.set(true)
    // Example: equal-priority tasks numbered 1, 2 and 3 run in that order, but task 4 with a
    // smaller priority value runs before any of them still waiting.
    val resultTask = JupyterTaskDeferred(task, taskGenerator.incrementAndGet())
    synchronized(taskQueue) {
      taskQueue.add(resultTask)
    }
    logger<JupyterFileExecutionQueue>().debug("Task submitted. Task = $resultTask, queue size = ${taskQueue.size}")
    JupyterExecutionListener.taskSubmitted(task)
    // trySend never suspends; if a wake-up is already pending it simply fails, and the drain loop
    // still picks up this task.
    taskChannel.trySend(Unit)
    // Completes with the execution result, or with Aborted if the task is cancelled first.
    return resultTask.result
  }

  suspend fun interruptExecution() {
    val remainingTasks = taskQueue.toList()
    // Only cell executions are dropped; service tasks stay queued and still run.
    val toCancel = remainingTasks.filter { it.task.purpose == JupyterTaskPurpose.CELL_EXECUTION }

    logger<JupyterFileExecutionQueue>().debug("Interrupt execution. Clear queue of ${toCancel.size} tasks, remaining services tasks: ${remainingTasks.size - toCancel.size}")
    toCancel.forEach { cancelTask(it) }

    synchronized(taskQueue) {
      taskQueue.removeAll(toCancel.toSet())
    }
    // The running task is asked to cancel through the kernel executor, then awaited.
    waitCancelCurrentCellExecution()
  }

  suspend fun killExecution() {
    // Snapshot and clear happen in one locked step, so the consumer cannot poll a task that is
    // being killed.
    val remainingTasks = synchronized(taskQueue) {
      taskQueue.toList().also { taskQueue.clear() }
    }
    logger<JupyterFileExecutionQueue>().debug("Kill execution. Cleared queue of ${remainingTasks.size} tasks")
    remainingTasks.forEach { cancelTask(it) }

    val runtimeService = JupyterRuntimeService.getInstance(project)
    // When clearRuntime returns null, nothing is awaited.
    runtimeService.clearRuntime(file.file)?.await()
  }

  fun getRemainingTasks(): List<JupyterExecutionTask> {
    return taskQueue.toList().map { it.task }
  }

  private fun pollTask(): JupyterTaskDeferred? {
    return synchronized(taskQueue) {
      // Returns null on an empty queue, which ends the drain loop.
      taskQueue.poll()
    }
  }

  private suspend fun executeTask(taskDeferred: JupyterTaskDeferred) {
    currentRunningTask.set(taskDeferred)
    JupyterExecutionListener.taskStarted(taskDeferred.task)
    logger<JupyterFileExecutionQueue>().debug("Task started. Task = $taskDeferred")
    val executionResult = try {
      // TimeoutCancellationException is a CancellationException, so it must be caught first to map
      // to Failed rather than Aborted; any other throwable becomes Failed and also shows an
      // exception dialog.
      supervisorScope(JupyterFileExecutionQueueExecuteTaskExecutionResultClosure(taskDeferred, this))
    }
    catch (t: TimeoutCancellationException) {
      logger<JupyterFileExecutionQueue>().info("Task execution timeout. Task = $taskDeferred", t)
      JupyterTaskExecutorResult.Failed(t.toPresentableText())
    }
    catch (t: CancellationException) {
      logger<JupyterFileExecutionQueue>().info("Task execution canceled. Task = $taskDeferred", t)
      JupyterTaskExecutorResult.Aborted
    }
    catch (t: Throwable) {
      logger<JupyterFileExecutionQueue>().info("Task execution exception. Task = $taskDeferred", t)
      JupyterNotification.showExceptionDialogAsync(project, t)
      JupyterTaskExecutorResult.Failed(t.toPresentableText())
    }
    // A service task that did not finish successfully is logged as a warning; every other outcome
    // is logged at debug level.
    if (executionResult !is JupyterTaskExecutorResult.FinishedSuccessfully &&
        taskDeferred.task.purpose == JupyterTaskPurpose.SERVICE) {
      logger<JupyterFileExecutionQueue>().warn("Service task finished unexpectedly. Task = $taskDeferred, result = $executionResult")
    }
    else {
      logger<JupyterFileExecutionQueue>().debug("Task finished. Task = $taskDeferred, result = $executionResult")
    }
    // The result is completed before the running slot is cleared and listeners are told the task
    // stopped.
    taskDeferred.result.complete(executionResult!!)
    currentRunningTask.set(null)
    JupyterExecutionListener.taskStopped(taskDeferred.task, taskDeferred.result.getCompleted())

    if (executionResult is JupyterTaskExecutorResult.FinishedSuccessfully) {
      return
    }
    val executionSettings = JupyterExecutionSettingsProvider.getSettings(project, file)
    // After a failed cell execution, with stopExecutionsOnFailure set, the remaining queued cells
    // are aborted; a failed service task never triggers this.
    if (executionSettings.stopExecutionsOnFailure && taskDeferred.task.purpose == JupyterTaskPurpose.CELL_EXECUTION) {
      interruptExecution()
    }
  }

  private suspend fun waitCancelCurrentCellExecution() {
    JupyterKernelTaskExecutor.cancelCurrentTaskExecution(project, file)

    // The cancellation request above is sent even when no task is running; waiting happens only if
    // one is.
    val taskDeferred = currentRunningTask.get() ?: return
    logger<JupyterFileExecutionQueue>().debug("Start wait cancel current execution.")

    // Waits only when a job is attached to the running task.
    taskDeferred.taskJob?.await()

    logger<JupyterFileExecutionQueue>().debug("Current task is canceled.")
  }

  private suspend fun cancelTask(taskDeferred: JupyterTaskDeferred) {
    // With no attached job the join is skipped; either way the result is completed with Aborted.
    taskDeferred.taskJob?.cancelAndJoin()
    taskDeferred.result.complete(JupyterTaskExecutorResult.Aborted)
    logger<JupyterFileExecutionQueue>().debug("Task canceled. Task = $taskDeferred")
    JupyterExecutionListener.taskStopped(taskDeferred.task, JupyterTaskExecutorResult.Aborted)
  }

  private suspend fun prepareRunTask() {
    // On an empty queue there is nothing to check.
    val taskDeferred = taskQueue.peek() ?: return
    val canStartTask = JupyterExecutionListener.taskWillBeStartedVetoable(taskDeferred.task)
    logger<JupyterFileExecutionQueue>().debug("Check can start task. Result=$canStartTask, task = $taskDeferred")
    if (canStartTask) {
      return
    }
    // A veto of the head task aborts every queued task, not only the head, and clears the runtime.
    killExecution()
  }

  /**
   * Pairs a task with its tie-break number, the deferred returned to the submitter and the job
   * running it.
   */
  internal data class JupyterTaskDeferred(
    val task: JupyterExecutionTask,
    val taskNumber: Int,
    val result: CompletableDeferred<JupyterTaskExecutorResult> = CompletableDeferred(),
    var taskJob: Deferred<JupyterTaskExecutorResult?>? = null
  ) : Comparable<JupyterTaskDeferred> {
    /**
     * A smaller priority value comes first; equal priorities fall back to submission order.
     */
    override fun compareTo(other: JupyterTaskDeferred): Int {
      val cmpPriority = task.priority.compareTo(other.task.priority)
      if (cmpPriority != 0) return cmpPriority
      return taskNumber.compareTo(other.taskNumber)
    }

    // taskJob is left out of the textual form
    override fun toString(): String {
      return "JupyterTaskDeferred(task=$task, taskNumber=$taskNumber, result=$result)"
    }
  }
}
