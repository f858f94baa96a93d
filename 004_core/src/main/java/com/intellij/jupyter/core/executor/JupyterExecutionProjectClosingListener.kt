/*
 * Runs when a project closes to hand each notebook's pending cell tasks to a remote Jupyter server
 * and then stop every execution queue. projectClosing first marks the project as closing, then,
 * under one modal progress, walks all queues from JupyterExecutionQueueStore twice: once to send
 * tasks, then once to kill executions. Sending happens only when a registry flag is on and the
 * file has a configured server. Failures while sending are logged per queue, so one bad queue does
 * not stop the others.
 */
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.queue.JupyterExecutionQueueStore
import com.intellij.jupyter.core.executor.queue.JupyterFileExecutionQueue
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerUtils
import com.intellij.jupyter.core.jupyter.utils.JupyterSuspendDisposer
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import kotlinx.coroutines.withTimeoutOrNull

class JupyterExecutionProjectClosingListener : ProjectCloseListener {
  override fun projectClosing(project: Project) {
    // Set before any teardown starts, so code checking JUPYTER_PROJECT_CLOSING_KEY already sees
    // the project as closing.
    project.putUserData(JupyterSuspendDisposer.JUPYTER_PROJECT_CLOSING_KEY, Unit)
    runWithModalProgressBlocking(project, JupyterBundle.message("jupyter.execution.queue.shutdown.progress.title")) {
      // Sending comes first, so remaining tasks reach the session before killExecution stops the
      // queue.
      sendLeftTasksToServerQueue(project)
      killAllExecutions(project)
    }
  }

  private fun sendLeftTasksToServerQueue(project: Project) {
    val allQueues = JupyterExecutionQueueStore.getInstance(project).allQueues
    allQueues.forEach {
      try {
        sendAllTasksToServer(it)
      }
      catch (t: Throwable) {
        logger<JupyterExecutionProjectClosingListener>().warn(t)
      }
    }
  }

  private suspend fun killAllExecutions(project: Project) {
    JupyterExecutionQueueStore.getInstance(project).allQueues.forEach {
      logger<JupyterExecutionProjectClosingListener>().debug("Start kill ${it.file} execution")
      it.killExecution()
      logger<JupyterExecutionProjectClosingListener>().debug("Finish kill ${it.file} execution")
    }
  }

  private fun sendAllTasksToServer(executor: JupyterFileExecutionQueue) {
    val project = executor.project

    if (!probablyShouldSendTasksToServer(executor)) return

    // Only kernel cell tasks are kept; other remaining task types are dropped.
    val tasksToSend = executor.getRemainingTasks().filterIsInstance<JupyterKernelCellTask>()
    val session = JupyterExecutionManager.getInstance(project, executor.file).session
    // Without a live session nothing is sent, and those tasks are lost when the queue is killed.
    if (session == null) return

    runWithModalProgressBlocking(project, JupyterFileExecutionQueue::class.simpleName!!) {
      // The 1000 ms limit covers all tasks together; on timeout the unsent ones are skipped
      // without any error.
      withTimeoutOrNull(1000) {
        tasksToSend.forEach {
          session.execute(it.source, silent = false)
        }
      }
    }
  }
  private fun probablyShouldSendTasksToServer(executor: JupyterFileExecutionQueue): Boolean {
    val project = executor.project
    if (!Registry.`is`("jupyter.drop.tasks.to.server.on.close.if.remote")) return false
    // Uses `!= true`, so a null (unknown) answer counts as not configured.
    if (JupyterServerUtils.isConfiguredServer(project, executor.file.file) != true) return false
    return true
  }
}
