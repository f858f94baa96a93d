/*
 * Defines callbacks for the lifecycle of Jupyter execution tasks and notebook sessions. The
 * companion broadcasts each event to all listeners, which come from the extension point and from
 * the runtime registry. Each broadcast runs every listener in its own coroutine on
 * Dispatchers.Default and suspends until all of them finish. taskWillBeStartedVetoable turns the
 * replies into a single decision.
 */
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

interface JupyterExecutionListener {
  companion object {
    fun register(disposable: Disposable, listener: JupyterExecutionListener) {
      // The listener is added to the application-level JupyterRuntimeListenerRegistry together
      // with the given Disposable.
      service<JupyterRuntimeListenerRegistry>().registryListener(disposable, listener)
    }

    suspend fun taskSubmitted(task: JupyterExecutionTask) {
      notifyListeners { taskSubmitted(task) }
    }

    /**
     * Returns true only when every listener returns true. Any Throwable raised during notification
     * is shown in an exception dialog for the task's project, and the start is then refused by
     * returning false.
     */
    suspend fun taskWillBeStartedVetoable(task: JupyterExecutionTask): Boolean = try {
      supervisorScope {
        // any listener returning false vetoes the start
        val vetoed = AtomicBoolean(false)
        notifyListeners { if (!taskWillBeStarted(task)) vetoed.set(true) }
        !vetoed.get()
      }
    } catch (e: Throwable) {
      JupyterNotification.showExceptionDialogAsync(task.project, e)
      false
    }

    suspend fun taskStarted(task: JupyterExecutionTask) {
      notifyListeners { taskStarted(task) }
    }

    suspend fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult) {
      notifyListeners { taskStopped(task, executorResult) }
    }

    suspend fun sessionCreated(session: JupyterNotebookSession) {
      notifyListeners { sessionCreated(session) }
    }

    suspend fun sessionWillTerminate(notebookFile: BackedNotebookVirtualFile) {
      notifyListeners { sessionWillTerminate(notebookFile) }
    }

    suspend fun sessionDeleted(session: JupyterNotebookSession) {
      notifyListeners { sessionDeleted(session) }
    }

    /**
     * Failures are not caught here, so for every event except the vetoable one, a throwing
     * listener propagates to the caller. The lambda's result of type T is discarded.
     */
    private suspend fun <T> notifyListeners(action: suspend JupyterExecutionListener.() -> T) {
      withContext(Dispatchers.Default) {
        listeners.map {
          async { action(it) }
        }.awaitAll()
      }
    }

    /**
     * Rebuilt on each access: extension-point listeners come first, then registry listeners, and
     * duplicates are kept.
     */
    internal val listeners: List<JupyterExecutionListener>
      get() {
        val extensions = EP_NAME.extensionList
        val addons = service<JupyterRuntimeListenerRegistry>().listeners
        return extensions + addons
      }
    private val EP_NAME = ExtensionPointName.create<JupyterExecutionListener>("com.intellij.jupyter.core.jupyterRuntimeListener")
  }

  suspend fun taskSubmitted(task: JupyterExecutionTask) {}

  /**
   * Defaults to true, so a listener that does not override this never vetoes a start.
   */
  suspend fun taskWillBeStarted(task: JupyterExecutionTask): Boolean = true

  /**
   * Called when the task is started.
   */
  suspend fun taskStarted(task: JupyterExecutionTask) {}

  /**
   * Called when the task is stopped, with the result of its execution.
   */
  suspend fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult) {}

  /**
   * Called when a session has been created.
   */
  suspend fun sessionCreated(session: JupyterNotebookSession) {}

  /**
   * Called when the session of the notebook is about to be terminated.
   */
  suspend fun sessionWillTerminate(notebookFile: BackedNotebookVirtualFile) {}
  /**
   * Called when a session has been deleted.
   */
  suspend fun sessionDeleted(session: JupyterNotebookSession) { }
}
