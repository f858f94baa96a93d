/*
 * Just before a project closes, resends the unfinished kernel cell tasks of each per-notebook
 * execution queue in the project store to that notebook's kernel session, so they can still run on
 * the server. A queue is handled only when the registry flag is on and its notebook uses a
 * configured server. An error in one queue is logged, and the loop moves on to the next.
 */
package com.intellij.jupyter.core.executor.kernel.session.restore

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.queue.JupyterExecutionQueueStore
import com.intellij.jupyter.core.executor.queue.JupyterFileExecutionQueue
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerUtils
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A listener that sends all tasks to the server before closing the project.
 */
internal class JupyterSubmitAllBeforeCloseListener : ProjectCloseListener {

  override fun projectClosing(project: Project) {
    val executionManagers = JupyterExecutionQueueStore.getInstance(project).allQueues
    for (executionManager in executionManagers) {
      try {
        sendAllTasksToServer(executionManager)
      }
      catch (t: Throwable) {
        thisLogger().warn(t)
      }
    }
  }

  private fun sendAllTasksToServer(executionQueue: JupyterFileExecutionQueue) {
    val project = executionQueue.project
    if (!executionQueue.probablyShouldSendTasksToServer()) return
    // Only kernel cell tasks carry source to resend, so any other kind of remaining task is
    // dropped.
    val queues = executionQueue.getRemainingTasks().filterIsInstance<JupyterKernelCellTask>()
    val session = JupyterExecutionManager.getInstance(project, executionQueue.file).session ?: return

    // Here is an expectation: probably, the kernel is already down, so we shouldn't spend so much time here
    runWithModalProgressBlocking(project, JupyterFileExecutionQueue::class.simpleName!!) {
      // One second caps the whole batch, not each task. Tasks not sent by then are abandoned, and
      // runCatching keeps one failed send from stopping the rest.
      withTimeoutOrNull(1000L) {
        for (task in queues) {
          runCatching { session.execute(task.source, silent = false) }
        }
      }
    }
  }

  private fun JupyterFileExecutionQueue.probablyShouldSendTasksToServer(): Boolean {
    val project = project
    if (!Registry.`is`("jupyter.drop.tasks.to.server.on.close.if.remote")) return false
    // A null answer from the server lookup counts as false.
    val serverChoice = JupyterServerUtils.isConfiguredServer(project, file.file) ?: return false
    return serverChoice
  }
}
