/*
 * Runs the execution tasks of one notebook file one at a time. submitTask puts each task on a
 * concurrent deque, and processQueue launches a coroutine in the given scope that polls tasks and
 * awaits JupyterCellExecutor.executeTask for each before taking the next. Atomic flags record
 * whether a loop is active and whether a non-silent task is running. updateIsExecutingOrPending
 * combines these flags, the queue contents and the silent-task count into an observable property,
 * which is handed to JupyterExecutionNotebookModelKeeper. purgeQueue and cancelExecutions drain
 * the deque and report each dropped task as cancelled on the EDT.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelClientListener
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.settings.JupyterExecutionSettingsProvider
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerUtils
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Queues execution tasks of a notebook file and runs them one by one.
 */
class JupyterFileExecutionQueue(val project: Project, val scope: CoroutineScope, val file: BackedNotebookVirtualFile) : Disposable {
    /**
     * Pending tasks. The processing loop always polls from the head.
     */
    private val taskQueues = ConcurrentLinkedDeque<JupyterExecutionTask>()
    /**
     * Count of silent tasks in progress, read in updateIsExecutingOrPending, where any value above
     * zero keeps the pending flag true.
     */
    private val executingSilentTask = AtomicInteger(0)

    /**
     * True while a processQueue loop is active. processQueue checks it together with
     * hasRunningCell before starting a new loop.
     */
    private val isExecuting: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set when a non-silent task is polled. Cleared in the loop's finally block and by
     * cancelExecutions.
     */
    private val hasRunningCell = AtomicBoolean(false)

    /**
     * Cell of the most recently submitted task, recorded at submission rather than when the task
     * starts. cancelExecutions marks this cell as stopped.
     */
    private val currentRunningCell = AtomicReference<NotebookIntervalPointer?>(null)
    /**
     * Recomputed by updateIsExecutingOrPending after each change to isExecuting or the deque.
     */
    private val isExecutingOrPending = AtomicBooleanProperty(false)

    private val inlayProgressStatusManager = JupyterInlayProgressStatusManager.getInstance(project)

    /**
     * The connection is bound to this queue, so the subscriptions made in setupListeners end when
     * the queue is disposed.
     */
    private val messageBus = project.messageBus.connect(this)

    private val executor: JupyterCellExecutor = JupyterCellExecutor(file, project, scope,
                                                                    JupyterFileExecutionQueueExecutorClosure(this),
                                                                    JupyterFileExecutionQueueExecutorClosure2(this))

    /**
     * Registering the executor and the model keeper as children means disposing the queue also
     * disposes them.
     */
    init {
        Disposer.register(this, executor)
        Disposer.register(this, JupyterExecutionNotebookModelKeeper(isExecutingOrPending, file))

        setupListeners()
    }

    override fun dispose() {
        // Purging is launched asynchronously, so the tasks are cancelled after dispose has
        // returned.
        scope.launch {
            purgeQueue()
        }
    }

    /**
     * @param waitToFill if false -- start processing immediately
     */
    fun submitTask(task: JupyterExecutionTask,
                   waitToFill: Boolean = false,
                   addFirst: Boolean = false): CompletableDeferred<Boolean> {
        onTaskQueued(task)

        // A task whose purpose is not CELL_EXECUTION goes to the head even when addFirst is false.
        // It therefore runs before any queued cell executions, while cell executions queue at the
        // tail in FIFO order.
        val canAddAtStart = addFirst || task.options.purpose != JupyterExecutionTask.Purpose.CELL_EXECUTION

        when (canAddAtStart) {
            true -> taskQueues.addFirst(task)
            false -> taskQueues.add(task)
        }

        updateIsExecutingOrPending()

        // set it immediately, before the queue is processed
        currentRunningCell.set(task.options.cellPointer)

        // With waitToFill set, the task stays queued until submitTasksAndStart or startExecution
        // calls processQueue.
        if (!waitToFill) {
            processQueue()
        }

        return task.resultWaiter
    }

    // After submitting all tasks will be executed one by one
    fun submitTasksAndStart(tasks: Iterable<JupyterExecutionTask>, addFirst: Boolean = false) {
        tasks.forEach { submitTask(it, waitToFill = true, addFirst = addFirst) }
        // Processing starts only if the first task has a notebookVirtualFile. An empty iterable
        // queues nothing and starts nothing.
        tasks.firstOrNull()?.notebookVirtualFile?.let { processQueue() }
    }

    // Start the processing
    fun startExecution(): Job {
        return processQueue()
    }

    fun isRunning(): Boolean {
        // A missing session or kernel client gives a null state, which does not count as BUSY.
        val notebookSession = JupyterRuntimeService.getInstance(project).getNotebookSession(file)

        val kernelClientExecutionState = notebookSession?.kernelClient?.getExecutionState()
        val notebookReportsRunning = kernelClientExecutionState == JupyterExecutionState.BUSY

        return hasRunningCell.get() || notebookReportsRunning
    }

    suspend fun purgeQueue(onlyCellExecutionTasks: Boolean = false) {
        val runningTasks = getRemainingTasks()

        val (cancelledTasks, remainingTasks) = if (onlyCellExecutionTasks) {
            // For a queue of [cell A, other B, cell C], cell A and cell C are cancelled and B is
            // kept.
            runningTasks.partition { it.options.purpose == JupyterExecutionTask.Purpose.CELL_EXECUTION }
        } else {
            // Cancel everything
            runningTasks to listOf()
        }

        // Each dropped task is reported as cancelled before the deque is rebuilt from the kept
        // tasks.
        cancelledTasks.forEach { task ->
            handleCancelledTask(task)
        }

        taskQueues.clear()
        taskQueues.addAll(remainingTasks)
        isExecuting.set(false)
        updateIsExecutingOrPending()
    }

    suspend fun cancelExecutions() {
        purgeQueue()

        // If no cell pointer is recorded, there is no inlay to stop.
        val pointer = currentRunningCell.get() ?: run {
            return
        }
        hasRunningCell.set(false)

        // Clearing the pointer and stopping the inlay with ERROR status both happen on the EDT.
        withContext(Dispatchers.EDT) {
            currentRunningCell.set(null)
            inlayProgressStatusManager.executionStopped(pointer, file, JupyterExecutionStatus.ERROR, ZonedDateTime.now())
        }
    }

    private fun setupListeners() {
        messageBus.subscribe(JupyterKernelClientListener.TOPIC, object : JupyterKernelClientListener {
            override fun onWebSocketClosed(sessionId: String) {
                scope.launch(block = JupyterFileExecutionQueueSetupListenersOnWebSocketClosedClosure1x1(this@JupyterFileExecutionQueue))
            }
        })

        messageBus.subscribe(ProjectCloseListener.TOPIC, object : ProjectCloseListener {
            override fun projectClosingBeforeSave(project: Project) {
                runWithModalProgressBlocking(project, JupyterFileExecutionQueue::class.simpleName!!,
                                             JupyterFileExecutionQueueSetupListenersProjectClosingBeforeSaveClosure2x1(this@JupyterFileExecutionQueue))
            }
        })
    }

    internal fun getRemainingTasks(): List<JupyterExecutionTask> = taskQueues.toList()

    private fun processQueue(): Job = scope.launch {
        // A new loop is skipped only while a loop is active and a non-silent task is running. An
        // empty queue also ends the launch.
        if (isExecuting.get() && hasRunningCell.get()) {
            return@launch
        }
        if (taskQueues.isEmpty()) {
            return@launch
        }

        // Settings are read once per run, so a change to stopExecutionsOnFailure takes effect on
        // the next run.
        val executionSettings = JupyterExecutionSettingsProvider.getSettings(project, file)

        isExecuting.set(true)
        updateIsExecutingOrPending()

        var lastTask: JupyterExecutionTask? = null

        try {
            runCatching {
                while (true) {
                    // poll returns null when the deque is empty, which ends the loop. Tasks added
                    // while the loop runs are picked up by the same loop.
                    val task = taskQueues.poll() ?: break
                    lastTask = task

                    if (!task.options.silent) {
                        hasRunningCell.set(true)
                    }

                    // Awaiting the result before polling again is what keeps the tasks sequential.
                    val taskExecuted = executor.executeTask(task).await()

                    // On failure with stopExecutionsOnFailure set, the failed task is reported as
                    // cancelled and the queued cell executions are dropped. Tasks with other
                    // purposes stay queued and the loop continues with them.
                    if (!taskExecuted) {
                        // something went wrong
                        if (executionSettings.stopExecutionsOnFailure) {
                            handleCancelledTask(task)

                            // TODO also stop the kernel somehow?
                            purgeQueue(onlyCellExecutionTasks = true)
                        }
                    }
                }
            }.onFailure { exception ->
                if (exception is CancellationException) {
                    return@onFailure
                }

                JupyterNotification.displayAndLogError(project, exception)

                lastTask?.let {
                    handleCancelledTask(it)
                }

                purgeQueue()
            }
        } finally {
            // Runs on every exit from the loop, so the flags and the running cell are always
            // reset.
            currentRunningCell.set(null)
            hasRunningCell.set(false)

            isExecuting.set(false)
            updateIsExecutingOrPending()
        }
    }

    private suspend fun handleCancelledTask(task: JupyterExecutionTask) {
        // The cancellation handling for the task runs on the EDT.
        withContext(Dispatchers.EDT, JupyterFileExecutionQueueHandleCancelledTaskClosure2(task, this))
    }

    private fun onTaskQueued(task: JupyterExecutionTask) {
        // The inlay shows a submitted state only for tasks that ask for it and that have a cell
        // pointer.
        if (!task.options.shouldNotifyWhenSubmitted) {
            return
        }

        val cellPointer = task.options.cellPointer ?: return

        inlayProgressStatusManager.executionSubmitted(cellPointer, task.notebookVirtualFile)
    }

    private fun updateIsExecutingOrPending() {
        isExecutingOrPending.set(isExecuting.get() || taskQueues.isNotEmpty() || executingSilentTask.get() > 0)
    }

    internal fun sendAllTasksToServer() {
        // Sending happens only when this registry key is enabled.
        if (!Registry.`is`("jupyter.drop.tasks.to.server.on.close.if.remote")) {
            return
        }
        // A null result counts as a server that is not configured.
        if (JupyterServerUtils.isConfiguredServer(project, file.file) != true) {
            return
        }

        // Only cell-execution tasks are sent, in queue order. The deque itself is left unchanged.
        val tasksToSend = getRemainingTasks().filterTo(mutableListOf()) { task ->
            task.options.purpose == JupyterExecutionTask.Purpose.CELL_EXECUTION
        }

        // Without a notebook session nothing is sent.
        val notebookSession = JupyterRuntimeService.getInstance(project).getNotebookSession(file) ?: return
        for (task in tasksToSend) {
            // Tasks whose source is null are skipped. Each other source is run silently through
            // the session.
            val source = task.source.get() as String? ?: continue

            JupyterCellExecutor.silentExecuteViaSession(notebookSession, source)
        }
    }
}
