package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The project's entry to the execution queues: each task goes to the queue of its notebook.
 */
@Service(Service.Level.PROJECT)
class JupyterExecutionQueueManager(private val project: Project, private val scope: CoroutineScope) {
  fun submitTask(task: JupyterExecutionTask) {
    // The queue is looked up on each call, so each task goes to its own notebook's queue.
    JupyterExecutionQueueStore.getQueue(project, task.notebookVirtualFile).submitTask(task)
  }

  /** The tasks all belong to one notebook, the one of the first task. */
  fun submitTasksAndStart(tasks: List<JupyterExecutionTask>) {
    // An empty list does nothing. Tasks of other notebooks still go to the first task's queue.
    val notebook = tasks.firstOrNull()?.notebookVirtualFile ?: return
    JupyterExecutionQueueStore.getQueue(project, notebook).submitTasksAndStart(tasks)
  }

  fun startExecution(notebookVirtualFile: BackedNotebookVirtualFile) {
    JupyterExecutionQueueStore.getQueue(project, notebookVirtualFile).startExecution()
  }

  fun isRunning(notebookVirtualFile: BackedNotebookVirtualFile): Boolean =
    JupyterExecutionQueueStore.getQueue(project, notebookVirtualFile).isRunning()

  /** Cancels the notebook's queued and running executions in the background. */
  fun cancelExecutions(notebookVirtualFile: BackedNotebookVirtualFile) {
    // The queue is fetched before the launch, on the caller's thread.
    val queue = JupyterExecutionQueueStore.getQueue(project, notebookVirtualFile)
    // Launched in the service scope, so this returns before the cancel finishes. A cancel still
    // pending when the scope ends is dropped with it.
    scope.launch { queue.cancelExecutions() }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterExecutionQueueManager = project.service()
  }
}
