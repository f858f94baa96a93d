/*
 * Project-level service that records which Jupyter sessions are being debugged and owns a shared
 * thread pool for debugger work. Start and finish calls add and remove paths in a concurrent set,
 * so they may come from any thread, and a repeated start needs only one finish to clear.
 */
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.TestOnly
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@Service(Service.Level.PROJECT)
class JupyterDebugSessionManager : Disposable {
  private val runningSessions: MutableSet<JupyterSessionPath> = ConcurrentHashMap.newKeySet()

  // Created lazily on first use
  private var executorService: ExecutorService? = null

  fun debugInSessionStarted(path: JupyterSessionPath) {
    runningSessions.add(path)
  }

  fun debugInSessionFinished(path: JupyterSessionPath) {
    runningSessions.remove(path)
  }

  fun isSessionUnderDebug(path: JupyterSessionPath): Boolean =
    runningSessions.contains(path)

  /**
   * Synchronized so that concurrent first calls create a single cached pool; dispose later shuts
   * it down, interrupting running tasks.
   */
  @Synchronized
  fun getExecutorService(): ExecutorService {
    if (executorService == null) {
      executorService = Executors.newCachedThreadPool()
    }
    return executorService!!
  }

  override fun dispose() {
    executorService?.shutdownNow()
  }

  @TestOnly
  @Synchronized
  @Throws(InterruptedException::class)
  fun awaitTermination(timeout: Long) {
    // Returns at once if no pool was ever created; otherwise it blocks until the pool terminates
    // after shutdown or the timeout passes.
    if (executorService != null) {
      executorService!!.awaitTermination(timeout, TimeUnit.MILLISECONDS)
    }
  }

  companion object {
    fun getInstance(project: Project): JupyterDebugSessionManager = project.getService(JupyterDebugSessionManager::class.java)
  }
}
