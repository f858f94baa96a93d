/*
 * Declares the callbacks fired over a notebook's execution lifecycle, covering task submission,
 * start and stop, session creation and removal, and execution queue creation and disposal. The
 * companion sends each event to every current listener. The listener set is rebuilt on each
 * dispatch from two sources: extension point contributions and listeners registered at runtime
 * through the application registry. Only the pre-start check can veto a task.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterFileExecutionQueue
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.supervisorScope

interface JupyterRuntimeListener {
  fun taskSubmitted(task: JupyterExecutionTask) {}
  /**
   * Returns true by default, so a listener that does not override this never blocks a task from
   * starting.
   */
  suspend fun taskWillBeStarted(task: JupyterExecutionTask): Boolean { return true }
  fun taskStarted(task: JupyterExecutionTask) {}
  fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult) {}
  fun sessionCreated(session: JupyterNotebookSession) {}
  fun sessionWillTerminate(notebookFile: BackedNotebookVirtualFile) {}
  fun sessionDeleted(session: JupyterNotebookSession) {}
  fun onExecutorQueueCreate(executor: JupyterFileExecutionQueue) {}
  fun beforeExecutorQueueDispose(executor: JupyterFileExecutionQueue) {}

  companion object {

    /**
     * The listener stays registered until the given disposable is disposed. It is then removed
     * from the registry.
     */
    fun register(disposable: Disposable, listener: JupyterRuntimeListener) {
      return service<JupyterRuntimeListenerRegistry>().registryListener(disposable, listener)
    }

    /**
     * Listeners are called in list order. If one throws, the exception reaches the caller and
     * later listeners are not notified.
     */
    fun taskSubmitted(task: JupyterExecutionTask) = listeners.forEach { it.taskSubmitted(task) }

    suspend fun taskWillBeStartedVetoable(task: JupyterExecutionTask): Boolean =
      try {
        supervisorScope {
          // `all` stops at the first false. With listeners [A → true, B → false, C], C is never
          // asked and the result is false.
          listeners.all { it.taskWillBeStarted(task) }
        }
      }
      catch (t: Throwable) {
        // An exception from any listener is shown to the user and counts as a veto, so the task
        // does not start.
        JupyterNotification.showExceptionDialogAsync(task.project, t)
        false
      }

    fun taskStarted(task: JupyterExecutionTask) = listeners.forEach { it.taskStarted(task) }
    fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult) = listeners.forEach { it.taskStopped(task, executorResult) }
    fun sessionCreated(session: JupyterNotebookSession) = listeners.forEach { it.sessionCreated(session) }
    fun sessionWillTerminate(notebookFile: BackedNotebookVirtualFile) = listeners.forEach { it.sessionWillTerminate(notebookFile) }
    fun sessionDeleted(session: JupyterNotebookSession) = listeners.forEach { it.sessionDeleted(session) }
    fun onExecutorQueueCreate(executor: JupyterFileExecutionQueue) = listeners.forEach { it.onExecutorQueueCreate(executor) }
    fun beforeExecutorQueueDispose(executor: JupyterFileExecutionQueue) = listeners.forEach { it.beforeExecutorQueueDispose(executor) }

    private val EP_NAME = ExtensionPointName.create<JupyterRuntimeListener>("com.intellij.jupyter.core.jupyterRuntimeListener")

    /**
     * Extension listeners come first, then registered ones. The `+` builds a new list on every
     * access, so each dispatch iterates a snapshot.
     */
    internal val listeners: List<JupyterRuntimeListener> get() = EP_NAME.extensionList + service<JupyterRuntimeListenerRegistry>().listeners
  }
}
