/*
 * Declares callbacks for execution-task and notebook-session lifecycle events, with empty default
 * bodies so an implementation overrides only the events it needs. The companion sends each event
 * to every listener. Listeners are the extension-point implementations plus those registered at
 * runtime, read fresh for each event. Listeners are called one at a time, in list order, on
 * Dispatchers.Default. A failing listener is logged and the rest still run, while cancellation
 * ends the round.
 */
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.utils.JupyterSuspendDisposer
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

//@formatter:off
interface JupyterExecutionListener {

  suspend fun taskSubmitted(task: JupyterExecutionTask) {}
  /**
   * Returns true by default, so an implementation overrides it only when it needs to answer false.
   */
  suspend fun taskWillBeStarted(task: JupyterExecutionTask): Boolean { return true }
  suspend fun taskStarted(task: JupyterExecutionTask) {}
  suspend fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult) {}

  suspend fun sessionCreated(session: JupyterNotebookSession) {}
  suspend fun sessionWillTerminate(notebookFile: BackedNotebookVirtualFile) {}
  suspend fun sessionDeleted(session: JupyterNotebookSession) {}

  companion object {
    /**
     * A listener added here is included, after the extension-point listeners, whenever the
     * listeners property is read for a later event.
     */
    fun register(disposable: Disposable, listener: JupyterExecutionListener) {
      service<JupyterRuntimeListenerRegistry>().registryListener(disposable, listener)
    }

    private val EP_NAME: ExtensionPointName<JupyterExecutionListener> = ExtensionPointName.create<JupyterExecutionListener>("com.intellij.jupyter.core.jupyterRuntimeListener")

    suspend fun taskSubmitted(task: JupyterExecutionTask) {
      notifyListeners(JupyterExecutionListenerCompanionTaskSubmittedClosure2(task))
    }

    /**
     * Any throwable from the veto round, except cancellation, is shown to the user as an error
     * dialog. The task is then treated as vetoed and the method returns false.
     */
    suspend fun taskWillBeStartedVetoable(task: JupyterExecutionTask): Boolean {
      return try {
        // Under supervisorScope, a failing child coroutine does not cancel its siblings, and the
        // value the block produces becomes this method's result.
        supervisorScope(JupyterExecutionListenerCompanionTaskWillBeStartedVetoableClosure2(task))
      } catch (e: CancellationException) {
        // Rethrown so that a cancelled caller stops, instead of being shown an error dialog and
        // treating the task as vetoed.
        throw e
      } catch (t: Throwable) {
        JupyterNotification.showExceptionDialog(task.project, t)
        false
      }
    }

    suspend fun taskStarted(task: JupyterExecutionTask) {
      notifyListeners(JupyterExecutionListenerCompanionTaskStartedClosure2(task))
    }

    suspend fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult) {
      notifyListeners(JupyterExecutionListenerCompanionTaskStoppedClosure2(task, executorResult))
    }

    suspend fun sessionCreated(session: JupyterNotebookSession) {
      notifyListeners { it.sessionCreated(session) }
    }

    suspend fun sessionWillTerminate(notebookFile: BackedNotebookVirtualFile) {
      notifyListeners(JupyterExecutionListenerCompanionSessionWillTerminateClosure2(notebookFile))
    }

    suspend fun sessionDeleted(session: JupyterNotebookSession) {
      // While the project is closing, this event is dropped and no listener hears about the
      // deleted session.
      if (with(JupyterSuspendDisposer) { session.project.isProjectClosing() }) return
      notifyListeners { it.sessionDeleted(session) }
    }

    internal val listeners: List<JupyterExecutionListener>
      get() = EP_NAME.extensionList + service<JupyterRuntimeListenerRegistry>().getListeners()

    private suspend fun <T> notifyListeners(action: suspend (JupyterExecutionListener) -> T) {
      // The caller resumes only after every listener has returned or failed.
      withContext(Dispatchers.Default) {
        listeners.forEach {
          try {
            action(it)
          }
          catch (e: CancellationException) {
            // cancellation must propagate, other failures are only logged
            throw e
          }
          catch (t: Throwable) {
            // The loop goes on to the next listener, so one broken listener cannot stop the others
            // from getting the event.
            thisLogger().error("Error occurred during notifying listener $it", t)
          }
        }
      }
    }
  }
}
//@formatter:on
