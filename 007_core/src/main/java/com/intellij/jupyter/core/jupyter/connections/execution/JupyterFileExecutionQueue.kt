/*
 * Runs the tasks of one notebook file one at a time, in order, through a priority queue emptied by
 * a single coroutine. submitTask adds a numbered JupyterTaskDeferred and signals a one-slot
 * channel. The consumer loop then wakes, lets the runtime listener veto the head task, and polls
 * and runs tasks until the queue is empty. Each task's CompletableDeferred is completed either by
 * executeTask with the mapped outcome or by cancelTask with Aborted, whichever comes first.
 * interruptExecution drops only cell-execution tasks, while killExecution drops every queued task
 * and kills the kernel executor.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterTaskPurpose
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeListener
import com.intellij.jupyter.core.jupyter.connections.execution.settings.JupyterExecutionSettingsProvider
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.jupyter.core.kernel.executor.JupyterKernelTaskExecutor
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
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
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class JupyterFileExecutionQueue(
  val project: Project,
  val scope: CoroutineScope,
  val file: BackedNotebookVirtualFile,
) : Disposable {

  companion object {
    /**
     * Returns the queue that JupyterExecutionQueueStore keeps for this project and file.
     */
    fun getInstance(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterFileExecutionQueue =
      JupyterExecutionQueueStore.getQueue(project, notebookVirtualFile)
  }

  /**
   * Gives each submitted task a rising number, so tasks of equal priority run in submission order;
   * the first submit gets 1.
   */
  private val taskGenerator = AtomicInteger(0)

  /**
   * Holds the task that executeTask is running, or null between tasks; cancelCurrentCellExecution
   * reads it to abort that task.
   */
  private val currentRunningTask = AtomicProperty<JupyterTaskDeferred?>(null)

  private val isTaskExecuting = currentRunningTask.transform { it != null }

  /**
   * Set true on each submit and set false only when the consumer loop finds the queue empty.
   */
  private val hasQueuedCells = AtomicBooleanProperty(false)

  /** whether cell is running or queued*/
  val isExecutedOrQueued = isTaskExecuting.or(hasQueuedCells)

  /**
   * add, poll, removeAll and clear run under synchronized(taskQueue); the head is the smallest
   * element by JupyterTaskDeferred.compareTo.
   */
  private val taskQueue = PriorityQueue<JupyterTaskDeferred>()

  /**
   * With capacity one, trySend drops a signal while another is still pending; nothing is lost,
   * because one signal makes the loop empty the whole queue.
   */
  private val taskChannel = Channel<Unit>(capacity = 1)

  init {
    JupyterRuntimeListener.onExecutorQueueCreate(this)
    // Disposing this queue cancels the launched job, and closing taskChannel in dispose also ends
    // consumeEach.
    scope.launch {
      taskChannel.consumeEach {
        while (true) {
          // Runs before each poll, so a vetoed head task clears the queued cell executions before
          // anything is taken.
          prepareRunTask()
          val nextTask = pollTask(); if(nextTask == null) {
            logger<CoroutineScope>().debug("Task queue became empty.")
            hasQueuedCells.set(false)
            break
          }
          executeTask(nextTask)
        }
      }
    }.cancelOnDispose(this)
  }

  /**
   * Peeks without removing and returns at once on an empty queue. On a veto, interruptExecution
   * removes the queued CELL_EXECUTION tasks, so a vetoed cell head is dropped, while a vetoed
   * non-cell head stays and is polled next.
   */
  suspend fun prepareRunTask() {
    val nextTask = taskQueue.peek() ?: return
    val canStartTask = JupyterRuntimeListener.taskWillBeStartedVetoable(nextTask.task)
    logger<JupyterFileExecutionQueue>().debug("Check can start task. Result=$canStartTask, task = $nextTask")
    if (canStartTask)
      return
    else
      interruptExecution()
  }

  override fun dispose() {
    JupyterRuntimeListener.beforeExecutorQueueDispose(this)
    // Closing the channel stops the consumer loop; the kill is launched in the background because
    // dispose cannot suspend.
    taskChannel.close()
    launchBackground {
      killExecution()
    }
  }

  fun submitTask(task: JupyterExecutionTask): CompletableDeferred<JupyterTaskExecutorResult> {
    // Set before the add, so isExecutedOrQueued is already true when the caller gets the deferred.
    hasQueuedCells.set(true)
    val resultTask = JupyterTaskDeferred(task, taskGenerator.incrementAndGet())
    synchronized(taskQueue) {
      taskQueue.add(resultTask)
    }
    logger<JupyterFileExecutionQueue>().debug("Task submitted. Task = $resultTask, queue size = ${taskQueue.size}")
    JupyterRuntimeListener.taskSubmitted(task)
    taskChannel.trySend(Unit)
    return resultTask.result
  }

  // remove queued cell execution tasks and cancel the currently executed cell
  suspend fun interruptExecution() {
    // Service tasks are filtered out here and stay queued.
    val remainingTasks = taskQueue.toList()
    val toCancel = remainingTasks.filter { it.task.purpose == JupyterTaskPurpose.CELL_EXECUTION }
    logger<JupyterFileExecutionQueue>().debug("Interrupt execution. Clear queue of ${toCancel.size} tasks, remaining services tasks: ${remainingTasks.size - toCancel.size}")
    for (taskDeferred in toCancel) {
      // cancelTask completes each result with Aborted before the task is taken out of the queue.
      cancelTask(taskDeferred)
    }
    synchronized(taskQueue) {
      taskQueue.removeAll(toCancel.toSet())
    }
    cancelCurrentCellExecution()
  }

  // remove all tasks from queue and stop kernel
  suspend fun killExecution() {
    // Copy and clear happen under one lock, so no task is both returned here and polled by the
    // consumer loop.
    val remainingTasks = synchronized(taskQueue) {
      taskQueue.toList().also { taskQueue.clear() }
    }
    logger<JupyterFileExecutionQueue>().debug("Kill execution. Cleared queue of ${remainingTasks.size} tasks")
    for (taskDeferred in remainingTasks) {
      cancelTask(taskDeferred)
    }
    // Runs after all queued tasks are aborted, including service tasks.
    JupyterKernelTaskExecutor.killExecutor(project, file)
  }

  fun isCellRunning(): Boolean = isExecutedOrQueued.get()

  fun isKernelRunning(): Boolean =
    JupyterKernelTaskExecutor.isKernelStarted(project, file)

  /**
   * Follows PriorityQueue iteration order, which is not guaranteed to be priority order.
   */
  fun getRemainingTasks(): List<JupyterExecutionTask> = taskQueue.toList().map { it.task }

  private fun pollTask(): JupyterTaskDeferred? {
    synchronized(taskQueue) {
      return taskQueue.poll()
    }
  }

  @OptIn(ExperimentalCoroutinesApi::class)
  private suspend fun executeTask(taskDeferred: JupyterTaskDeferred) {
    currentRunningTask.set(taskDeferred)
    JupyterRuntimeListener.taskStarted(taskDeferred.task)
    logger<JupyterFileExecutionQueue>().debug("Task started. Task = $taskDeferred")
    val executionResult: JupyterTaskExecutorResult = try {
      // supervisorScope keeps a failing child coroutine of the task closure from failing the
      // consumer loop's scope.
      supervisorScope(JupyterFileExecutionQueueExecuteTaskExecutionResultClosure(taskDeferred))!!
    } catch (t: TimeoutCancellationException) {
      logger<JupyterFileExecutionQueue>().info("Task execution timeout. Task = $taskDeferred", t)
      JupyterTaskExecutorResult.Failed(t.toPresentableText())
    } catch (t: CancellationException) {
      logger<JupyterFileExecutionQueue>().info("Task execution canceled. Task = $taskDeferred", t)
      JupyterTaskExecutorResult.Aborted
    } catch (t: Throwable) {
      logger<JupyterFileExecutionQueue>().info("Task execution exception. Task = $taskDeferred", t)
      // Only unexpected exceptions show a dialog; timeouts and cancellations are just logged.
      JupyterNotification.showExceptionDialogAsync(project, t)
      JupyterTaskExecutorResult.Failed(t.toPresentableText())
    }
    logger<JupyterFileExecutionQueue>().debug("Task finished. Task = $taskDeferred, result = $executionResult")
    // complete returns false if cancelTask already stored Aborted, so getCompleted below reports
    // the stored value, which may be Aborted rather than executionResult.
    taskDeferred.result.complete(executionResult)
    currentRunningTask.set(null)
    JupyterRuntimeListener.taskStopped(taskDeferred.task, taskDeferred.result.getCompleted())
    // A failed or aborted result stops the queued cells only when stopExecutionsOnFailure is set;
    // services tasks are kept either way.
    if (executionResult is JupyterTaskExecutorResult.FinishedSuccessfully)
      return
    val executionSettings = JupyterExecutionSettingsProvider.getSettings(project, file)
    if (!executionSettings.stopExecutionsOnFailure)
      return
    interruptExecution()
  }

  private suspend fun cancelCurrentCellExecution() {
    logger<JupyterFileExecutionQueue>().debug("Cancel current execution.")
    JupyterKernelTaskExecutor.cancelCurrentCellExecution(project, file)
    val runningTask = currentRunningTask.get()
    if (runningTask != null) {
      cancelTask(runningTask)
    }
  }

  private suspend fun cancelTask(taskDeferred: JupyterTaskDeferred) {
    // taskJob is set outside this class; while it is null, only the result is completed.
    val deferred = taskDeferred.taskJob
    deferred?.cancelAndJoin()
    taskDeferred.result.complete(JupyterTaskExecutorResult.Aborted)
    logger<JupyterFileExecutionQueue>().debug("Task canceled. Task = $taskDeferred")
    JupyterRuntimeListener.taskStopped(taskDeferred.task, JupyterTaskExecutorResult.Aborted)
  }

  /**
   * Pairs a task with its submission number, the deferred its caller waits on, and the job that
   * runs it.
   */
  internal data class JupyterTaskDeferred(
    val task: JupyterExecutionTask,
    val taskNumber: Int,
    val result: CompletableDeferred<JupyterTaskExecutorResult> = CompletableDeferred(),
    var taskJob: Deferred<JupyterTaskExecutorResult>? = null,
  ) : Comparable<JupyterTaskDeferred> {
    /**
     * Orders by task priority, then by submission number. For example, priority 0 #5 runs before
     * priority 1 #2, and between two priority 0 tasks, #3 runs before #4.
     */
    override fun compareTo(other: JupyterTaskDeferred): Int {
      val firstCompare = this.task.priority.compareTo(other.task.priority)
      if (firstCompare != 0)
        return firstCompare
      return this.taskNumber.compareTo(other.taskNumber)
    }
  }
}
