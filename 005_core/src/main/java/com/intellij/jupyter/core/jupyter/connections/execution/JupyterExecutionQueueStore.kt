/*
 * Project service that hands out one execution queue per notebook file, creating it lazily on the
 * first getQueue request. Each queue is a disposable child of the store, so disposing the store
 * disposes every queue, and disposing a queue removes its own map entry.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.PROJECT)
class JupyterExecutionQueueStore(val project: Project, private val scope: CoroutineScope) : Disposable.Default {
  private val executionQueueManagers = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterFileExecutionQueue>()

  private fun getOrInitNotebookTaskManager(notebook: BackedNotebookVirtualFile): JupyterFileExecutionQueue = executionQueueManagers
    .getOrPut(notebook) {
      val notebookQueue = JupyterFileExecutionQueue(project, scope, notebook)
      Disposer.register(this, notebookQueue)
      // Removing the entry on disposal means a later getQueue for the same file builds a fresh
      // queue instead of returning a disposed one.
      Disposer.register(notebookQueue, Disposable { executionQueueManagers.remove(notebook) })
      notebookQueue
    }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterExecutionQueueStore = project.getService(JupyterExecutionQueueStore::class.java)

    fun getQueue(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterFileExecutionQueue = getInstance(project).getOrInitNotebookTaskManager(notebookVirtualFile)
  }
}
