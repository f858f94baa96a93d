/*
 * Wraps one notebook file and its project to run cells, submit tasks, interrupt or kill execution,
 * and reach the kernel session. Execution goes through the file's execution queue, which is looked
 * up again on each access. Sessions come from the project's runtime service, and each suspend call
 * switches to the default dispatcher first. Instances keep no state beyond the project and file,
 * so each getInstance call builds a new wrapper over the same shared services.
 */
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.executor.manager.JupyterIntervalRunner
import com.intellij.jupyter.core.executor.queue.JupyterFileExecutionQueue
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelState
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JupyterExecutionManager private constructor(val project: Project, val file: BackedNotebookVirtualFile) {
  companion object {
    fun getInstance(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterExecutionManager {
      return JupyterExecutionManager(project, notebookFile)
    }

    /**
     * The plain file is first resolved to its backing notebook file with takeBackend, so both
     * overloads end up wrapping the same kind of file.
     */
    fun getInstance(project: Project, file: VirtualFile): JupyterExecutionManager {
      val notebookVirtualFile = BackedNotebookVirtualFile.takeBackend(file)
      return JupyterExecutionManager(project, notebookVirtualFile)
    }
  }

  val executionState: JupyterExecutionState
    get() = JupyterExecutionState.getInstance(project, file)

  private val queue: JupyterFileExecutionQueue?
    get() = JupyterFileExecutionQueue.getInstance(project, file)

  /**
   * Unlike queue, this is read only once at construction, so it stays null if the file had no
   * queue at that moment.
   */
  val coroutineScope: CoroutineScope? = queue?.scope

  private val runtimeService: JupyterRuntimeService?
    get() = JupyterRuntimeService.getInstance(project)

  suspend fun runCells(cellsPointers: List<NotebookIntervalPointer>): List<CompletableDeferred<JupyterTaskExecutorResult>> = withContext(Dispatchers.Default) {
    JupyterIntervalRunner.runCells(project, cellsPointers, file)
  }

  suspend fun submitTask(task: JupyterExecutionTask): CompletableDeferred<JupyterTaskExecutorResult> = withContext(Dispatchers.Default) {
    queue!!.submitTask(task)
  }

  suspend fun interruptExecution() {
    withContext(Dispatchers.Default) {
      // When the file has no queue, nothing happens and the call returns normally.
      queue?.interruptExecution()
    }
  }

  suspend fun killExecution() {
    withContext(Dispatchers.Default) {
      queue?.killExecution()
    }
  }

  /**
   * Looked up on every read, so it returns null until a session exists for this file or after the
   * runtime is cleared.
   */
  val session: JupyterNotebookSession?
    get() = runtimeService?.getSession(file)

  suspend fun getOrCreateSession(): JupyterNotebookSession? = withContext(Dispatchers.Default) {
    runtimeService!!.getOrCreateSession(file)
  }

  fun hasSession(): Boolean = session != null
  /**
   * Returns false when there is no session, no internal client, or no known execution state.
   */
  fun isKernelWorking(): Boolean = getKernelState()?.isBusy ?: false

  fun getKernelState(): JupyterKernelState? {
    return session?.internalClient?.executionState
  }

  /**
   * The kernel ended on its own: running cells are stopped and the file's runtime is cleared, so
   * the next run starts a new kernel.
   */
  suspend fun handleKernelTermination() {
    killExecution()
    runtimeService?.clearRuntime(file.file)
  }
}
