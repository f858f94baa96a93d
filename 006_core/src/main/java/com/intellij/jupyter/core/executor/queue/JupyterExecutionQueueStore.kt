/*
 * Keeps one execution queue per notebook file for the project and creates it on first request.
 * Each new queue gets its own child coroutine scope and is disposed together with this store. When
 * a queue is disposed, it cancels its scope and removes itself from the map, so a later request
 * builds a fresh one.
 */
package com.intellij.jupyter.core.executor.queue

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

@Service(Service.Level.PROJECT)
class JupyterExecutionQueueStore(
  val project: Project,
  private val scope: CoroutineScope,
) : Disposable.Default {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterExecutionQueueStore = project.getService(JupyterExecutionQueueStore::class.java)
  }

  private val executionQueueManagers: ConcurrentHashMap<BackedNotebookVirtualFile, JupyterFileExecutionQueue> = ConcurrentHashMap()

  fun getOrInitNotebookTaskManager(notebook: BackedNotebookVirtualFile): JupyterFileExecutionQueue? {
    // For a disposed project this returns null instead of creating a queue.
    if (project.isDisposed) return null
    return executionQueueManagers.getOrPut(notebook) {
      val childScope = scope.childScope("Execution queue of $notebook")
      JupyterFileExecutionQueue(project, childScope, notebook).also {
        Disposer.register(this, it)
        Disposer.register(it, JupyterExecutionNotebookModelInMemoryKeeper(it))
        Disposer.register(it, Disposable {
          childScope.cancel()
          executionQueueManagers.remove(notebook)
        })
      }
    }
  }

  /**
   * This is a live view of the map's values, so it reflects queues added or removed after it is
   * read.
   */
  val allQueues: Collection<JupyterFileExecutionQueue>
    get() = executionQueueManagers.values
}
