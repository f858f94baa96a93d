package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The project's entry to the execution queues: each task goes to the queue of its notebook.
 */
@Service(Service.Level.PROJECT)
class JupyterExecutionQueueManager(private val project: Project) {
  fun submitTask(task: JupyterExecutionTask) {
    JupyterExecutionQueueStore.getQueue(project, task.notebookVirtualFile).submitTask(task)
  }

  /** The tasks all belong to one notebook, the one of the first task. */
  fun submitTasksAndStart(tasks: List<JupyterExecutionTask>) {
    val notebook = tasks.firstOrNull()?.notebookVirtualFile ?: return
    JupyterExecutionQueueStore.getQueue(project, notebook).submitTasksAndStart(tasks)
  }

  fun startExecution(notebookVirtualFile: BackedNotebookVirtualFile) {
    JupyterExecutionQueueStore.getQueue(project, notebookVirtualFile).startExecution()
  }

  fun isRunning(notebookVirtualFile: BackedNotebookVirtualFile): Boolean =
    JupyterExecutionQueueStore.getQueue(project, notebookVirtualFile).isRunning()

  suspend fun cancelExecutions(notebookVirtualFile: BackedNotebookVirtualFile) {
    JupyterExecutionQueueStore.getQueue(project, notebookVirtualFile).cancelExecutions()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterExecutionQueueManager = project.service()
  }
}
