/*
 * Runs the tasks of one backed notebook file one at a time. Callers submit tasks, which get a
 * sequence number and go into a priority queue, and they receive a deferred that is completed with
 * the outcome. One coroutine, started at construction, waits on a one-slot channel used only as a
 * wake-up signal. It then drains the queue, letting listeners veto each task before it is polled
 * and run. Interrupt aborts queued cell executions and waits for the running task; kill empties
 * the whole queue and asks the runtime service to delete the file's session; dispose closes the
 * channel and kills.
 */
package com.intellij.jupyter.core.executor.queue

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.kernel.JupyterKernelTaskExecutor
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.executor.task.JupyterTaskPurpose
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult.Aborted
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult.Failed
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult.FinishedSuccessfully
import com.intellij.jupyter.core.jupyter.connections.execution.settings.JupyterExecutionSettingsProvider
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.observable.properties.AtomicProperty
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
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class JupyterFileExecutionQueue(val project: Project,
                                val scope: CoroutineScope,
                                val file: BackedNotebookVirtualFile) : Disposable {

    companion object {
        /**
         * Delegates to the project-level store, which creates or returns the queue for this file.
         */
        fun getInstance(project: Project, notebookVirtualFile: BackedNotebookVirtualFile):
                JupyterFileExecutionQueue? {
            return JupyterExecutionQueueStore.getInstance(project).getOrInitNotebookTaskManager(notebookVirtualFile)
        }
    }

    // PriorityQueue<T> is not thread safe
    private val taskGenerator = AtomicInteger(0)
    /**
     * Holds the task being run by executeTask and is null between tasks;
     * waitCancelCurrentCellExecution reads it to find the job to await.
     */
    private val currentRunningTask = AtomicProperty<JupyterTaskDeferred?>(null)
    /**
     * Ordered by JupyterTaskDeferred.compareTo. Add, poll, removeAll and clear lock on this
     * object.
     */
    private val taskQueue = PriorityQueue<JupyterTaskDeferred>()
    /**
     * Capacity 1 means extra signals are dropped by trySend while one is pending. For example,
     * three submits during a running task leave one pending signal, and the next drain loop polls
     * all three tasks anyway.
     */
    private val taskChannel = Channel<Unit>(1)

    init {
        scope.launch {
            // Each signal starts a loop that runs tasks until the queue is empty. The channel
            // closing in dispose ends consumeEach, and cancelOnDispose cancels the coroutine.
            taskChannel.consumeEach { _ ->
                while (true) {
                    // This may kill execution and clear the queue, in which case the poll below
                    // returns null and the loop stops.
                    prepareRunTask()
                    val localTask = pollTask()
                    if (localTask != null) {
                        executeTask(localTask)
                    } else {
                        thisLogger().debug("Task queue became empty.")
                        break
                    }
                }
            }
        }.cancelOnDispose(this)
    }

    override fun dispose() {
        taskChannel.close()
        // Dispose cannot suspend, so killing the queued tasks and the session is launched in the
        // background.
        launchBackground { killExecution() }
    }

    private fun pollTask(): JupyterTaskDeferred? = synchronized(taskQueue) {
        taskQueue.poll()
    }

    suspend fun submitTask(task: JupyterExecutionTask): CompletableDeferred<JupyterTaskExecutorResult> {
        // The counter starts at 1. Later submissions get larger numbers, which break priority ties
        // in submission order.
        val wrappedTask = JupyterTaskDeferred(task, taskGenerator.incrementAndGet())
        synchronized(taskQueue) {
            taskQueue.add(wrappedTask)
        }
        thisLogger().debug("Task submitted. Task = $wrappedTask, queue size = ${taskQueue.size}, file = $file")
        JupyterExecutionListener.taskSubmitted(task)
        taskChannel.trySend(Unit)
        return wrappedTask.result
    }

    private suspend fun executeTask(task: JupyterTaskDeferred) {
        currentRunningTask.set(task)
        JupyterExecutionListener.taskStarted(task.task)
        thisLogger().debug("Task started. Task = $task, file = $file")

        // Every outcome becomes a result instead of an exception, so the drain loop keeps going
        // after a failing task.
        val executionResult: JupyterTaskExecutorResult = try {
            supervisorScope(JupyterFileExecutionQueueExecuteTaskExecutionResultClosure(task, this@JupyterFileExecutionQueue))!!
        } catch (timeout: TimeoutCancellationException) {
            thisLogger().info("Task execution timeout. Task = $task, file = $file", timeout)
            Failed(timeout.toPresentableText())
        } catch (ce: CancellationException) {
            thisLogger().info("Task execution canceled. Task = $task, file = $file", ce)
            Aborted
        } catch (e: Throwable) {
            thisLogger().info("Task execution exception. Task = $task, file = $file", e)
            JupyterNotification.showErrorDialog(project, e)
            Failed(e.toPresentableText())
        }
        // The caller's deferred is completed before the current task is cleared and listeners are
        // told it stopped.
        task.result.complete(executionResult)
        currentRunningTask.set(null)
        JupyterExecutionListener.taskStopped(task.task, task.result.getCompleted())

        when (executionResult) {
            is FinishedSuccessfully -> thisLogger().debug("Task finished. Task = $task, file = $file")
            Aborted -> thisLogger().debug("Task aborted. Task = $task, file = $file")
            is Failed -> {
                val message = "Task failed. Task = $task, file = $file, reason = ${executionResult.reason}"
                // Failures of service tasks are logged at warn level and all other failures only
                // at debug level.
                if (task.task.purpose == JupyterTaskPurpose.SERVICE) {
                    thisLogger().warn(message)
                } else {
                    thisLogger().debug(message)
                }
            }
        }
        // Aborted counts as not successful too. With stopExecutionsOnFailure set, a failed or
        // aborted cell execution cancels the queued cell executions, but a failing service task
        // does not.
        if (executionResult !is FinishedSuccessfully) {
            val executionSettings = JupyterExecutionSettingsProvider.getSettings(project, file)
            if (executionSettings.stopExecutionsOnFailure && task.task.purpose == JupyterTaskPurpose.CELL_EXECUTION) {
                interruptExecution()
            }
        }
    }

    private suspend fun waitCancelCurrentCellExecution() {
        // Asks the kernel executor to cancel first, then suspends until the running task's job
        // finishes, if a task with a job is running.
        JupyterKernelTaskExecutor.cancelCurrentTaskExecution(project, file)
        val taskDeferred = currentRunningTask.get() ?: return
        thisLogger().debug("Start wait cancel current execution.")
        taskDeferred.taskJob?.await()
        thisLogger().debug("Current task is canceled.")
    }

    private suspend fun cancelTask(task: JupyterTaskDeferred) {
        // Tasks that never started may have no job. Completing an already completed result has no
        // effect.
        task.taskJob?.cancelAndJoin()
        task.result.complete(Aborted)
        thisLogger().debug("Task canceled. Task = $task")
        JupyterExecutionListener.taskStopped(task.task, Aborted)
    }

    suspend fun interruptExecution() {
        // Only cell executions are aborted. For example, the queue [cell A, service S, cell B]
        // leaves only S queued, and A and B complete with Aborted.
        val remainingTasks = taskQueue.toList()
        val toCancel = remainingTasks.filter {
            it.task.purpose == JupyterTaskPurpose.CELL_EXECUTION
        }
        thisLogger().debug("Start interrupt execution. Clear queue of ${toCancel.size} tasks, remaining services tasks: ${remainingTasks.size - toCancel.size}, file = $file")
        toCancel.forEach { cancelTask(it) }
        synchronized(taskQueue) {
            taskQueue.removeAll(toCancel.toSet())
        }
        waitCancelCurrentCellExecution()
    }

    suspend fun killExecution() {
        // Snapshotting and clearing under one lock keeps the drain loop from polling a task that
        // is about to be cancelled.
        val remainingTasks = synchronized(taskQueue) {
            taskQueue.toList().also { taskQueue.clear() }
        }
        thisLogger().debug("Start Kill execution. Cleared queue of ${remainingTasks.size} tasks, file = $file")
        remainingTasks.forEach { cancelTask(it) }
        // The session is deleted only if the runtime service instance exists.
        JupyterRuntimeService.getInstance(project)?.deleteSession(file)
        thisLogger().debug("Kill execution finished. File = $file")
    }

    fun getRemainingTasks(): List<JupyterExecutionTask> {
        // PriorityQueue iteration follows heap layout, so this list need not be in run order.
        return taskQueue.toList().map { it.task }
    }

    /**
     * Peeks without removing the task, so a task that is allowed to run is still polled by the
     * drain loop. A veto kills all queued tasks, not just the vetoed one. Errors are logged and
     * not rethrown, which keeps the consumer coroutine alive.
     */
    private suspend fun prepareRunTask() {
        try {
            supervisorScope {
                val task = taskQueue.peek() ?: return@supervisorScope
                val shouldRunTask = JupyterExecutionListener.taskWillBeStartedVetoable(task.task)
                thisLogger().debug("Before start task check finished. Result=$shouldRunTask, task = $task, file = $file")
                if (!shouldRunTask) {
                    killExecution()
                }
            }
        } catch (e : Throwable) {
            thisLogger().error("Error in Jupyter execution queue prepareRunTask", e)
        }
    }

    /**
     * Pairs a task with its submission number and the deferred returned to the caller. taskJob,
     * when set, is what cancelTask and waitCancelCurrentCellExecution cancel or await.
     */
    internal data class JupyterTaskDeferred(
        val task: JupyterExecutionTask,
        val taskNumber: Int,
        val result: CompletableDeferred<JupyterTaskExecutorResult> = CompletableDeferred(),
        var taskJob: Deferred<JupyterTaskExecutorResult>? = null
    ) : Comparable<JupyterTaskDeferred> {

        /**
         * PriorityQueue polls the smallest element first, so the smaller priority value runs
         * first. With equal priorities, task 3 runs before task 5.
         */
        override fun compareTo(other: JupyterTaskDeferred): Int {
            val compareByPriority = task.priority.compareTo(other.task.priority)
            if (compareByPriority != 0) return compareByPriority
            return taskNumber.compareTo(other.taskNumber)
        }

        override fun toString(): String {
            // Leaves out taskJob, so log lines show only the task, its number and its result.
            return "JupyterTaskDeferred(task=$task, taskNumber=$taskNumber, result=$result)"
        }
    }

}
