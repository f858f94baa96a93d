/*
 * Keeps one execution queue per backed notebook file of a project, creating it lazily on first
 * request. Each queue gets its own child coroutine scope and is registered as a disposable child
 * of the store, so disposing the store disposes every queue. Disposing a queue cancels its scope
 * and removes it from the map, so a later request builds a fresh queue.
 */
package com.intellij.jupyter.core.executor.queue

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class JupyterExecutionQueueStore(
  val project: Project,
  val scope: CoroutineScope
) : Disposable.Default {
  private val executionQueueManagers = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterFileExecutionQueue>()

  fun getAllQueues(): Collection<JupyterFileExecutionQueue> {
    return executionQueueManagers.values
  }

  fun getOrInitNotebookTaskManager(notebook: BackedNotebookVirtualFile): JupyterFileExecutionQueue? {
    // Returns null once the project is disposed, so no queue is created after shutdown.
    if (project.isDisposed) {
      return null
    }
    return executionQueueManagers.getOrPut(notebook) {
      val scope = scope.childScope("Execution queue of $notebook")
      val notebookQueue = JupyterFileExecutionQueue(project, scope, notebook)
      Disposer.register(this, notebookQueue)
      Disposer.register(notebookQueue) {
        scope.cancel()
        executionQueueManagers.remove(notebook)
      }
      notebookQueue
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterExecutionQueueStore {
      return project.getService(JupyterExecutionQueueStore::class.java)
    }
  }
}
