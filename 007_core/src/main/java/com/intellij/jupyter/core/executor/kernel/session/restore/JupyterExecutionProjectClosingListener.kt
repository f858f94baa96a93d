/*
 * When a project starts closing, this marks it with a user-data flag, disposes its runtime
 * service, and then may push unfinished notebook work to the server. For each per-file execution
 * queue, it checks a registry flag and whether the file's server is a configured one. If both
 * hold, it submits the queue's remaining kernel cell tasks to that file's session. This runs under
 * a modal progress with a one-second limit. A failure in one queue is logged and does not stop the
 * others.
 */
package com.intellij.jupyter.core.executor.kernel.session.restore

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.executor.queue.JupyterExecutionQueueStore
import com.intellij.jupyter.core.executor.queue.JupyterFileExecutionQueue
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerUtils
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import kotlinx.coroutines.withTimeoutOrNull

internal class JupyterExecutionProjectClosingListener : ProjectCloseListener {
  companion object {
    /**
     * Only the key's presence matters; the stored value is just Unit, set once by projectClosing.
     */
    val Project.isProjectClosing: Boolean
      get() = getUserData(JUPYTER_PROJECT_CLOSING_KEY) != null

    private val JUPYTER_PROJECT_CLOSING_KEY: Key<Unit> = Key("JupyterProjectClosingListener")
  }

  override fun projectClosing(project: Project) {
    // The flag is set before disposal and sending, so isProjectClosing already reads true while
    // they run.
    project.putUserData(JUPYTER_PROJECT_CLOSING_KEY, Unit)

    // This is outside the try, so a null service throws before any queue is handled.
    Disposer.dispose(JupyterRuntimeService.getInstance(project)!!)

    for (executor in JupyterExecutionQueueStore.getInstance(project).allQueues) {
      try {
        sendAllTasksToServer(executor)
      }
      catch (t: Throwable) {
        Logger.getInstance(JupyterExecutionProjectClosingListener::class.java).warn(t)
      }
    }
  }

  private fun sendAllTasksToServer(executor: JupyterFileExecutionQueue) {
    val project = executor.project

    if (!probablyShouldSendTasksToServer(executor)) return

    // Only kernel cell tasks are sent; any other remaining task type is left behind.
    val tasksToSend = executor.getRemainingTasks().filterIsInstance<JupyterKernelCellTask>()

    val session = JupyterExecutionManager.getInstance(project, executor.file).session ?: return

    runWithModalProgressBlocking(project, JupyterFileExecutionQueue::class.simpleName!!) {
      // The 1000 ms limit covers the whole loop, and the null result is ignored, so tasks not
      // submitted in time are dropped without notice.
      withTimeoutOrNull(1000) {
        for (task in tasksToSend) {
          session.execute(task.source, silent = false)
        }
      }
    }
  }

  private fun probablyShouldSendTasksToServer(executor: JupyterFileExecutionQueue): Boolean {
    val project = executor.project

    if (!Registry.`is`("jupyter.drop.tasks.to.server.on.close.if.remote")) return false

    // A null answer is treated like false, so tasks are only sent when the call returns true.
    if (JupyterServerUtils.isConfiguredServer(project, executor.file.file) != true) return false

    return true
  }
}
