/*
 * Gives callers one entry point per notebook for running cells, submitting tasks, stopping
 * execution and reaching the kernel session. An instance holds only the project and the notebook
 * file. The queue, runtime service and execution state are looked up again on every access, so
 * nothing is cached between calls. Suspending methods switch to Dispatchers.Default before
 * delegating.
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
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from the companion getInstance methods, and
 * each call builds a new object.
 */
class JupyterExecutionManager private constructor(val project: Project, val file: BackedNotebookVirtualFile) {
  val executionState: JupyterExecutionState get() = JupyterExecutionState.getInstance(project, file)

  /**
   * The queue lookup may return null. submitTask dereferences it with !!, so it throws in that
   * case, while interruptExecution and killExecution then do nothing.
   */
  private val queue: JupyterFileExecutionQueue? get() = JupyterFileExecutionQueue.getInstance(project, file)
  private val runtimeService: JupyterRuntimeService get() = JupyterRuntimeService.getInstance(project)

  suspend fun runCells(cellsPointers: List<NotebookIntervalPointer>): List<CompletableDeferred<JupyterTaskExecutorResult>> {
    return withContext(Dispatchers.Default) {
      JupyterIntervalRunner.runCells(project, cellsPointers, file)
    }
  }

  suspend fun submitTask(task: JupyterExecutionTask): CompletableDeferred<JupyterTaskExecutorResult> {
    return withContext(Dispatchers.Default) { queue!!.submitTask(task) }
  }

  suspend fun interruptExecution() {
    withContext(Dispatchers.Default) { queue?.interruptExecution() }
  }

  suspend fun killExecution() {
    withContext(Dispatchers.Default) { queue?.killExecution() }
  }

  val runtimeSettings: JupyterNotebookRuntimeSettings? get() = runtimeService.getRuntime(file)

  val session: JupyterNotebookSession? get() = runtimeService.getSession(file)

  /**
   * Unlike the session property, this may create a session through the runtime service rather than
   * only reading an existing one.
   */
  suspend fun getOrCreateSession(): JupyterNotebookSession? {
    return withContext(Dispatchers.Default) { runtimeService.getOrCreateSession(file) }
  }

  fun hasSession(): Boolean = session != null

  /**
   * This is false whenever there is no session, no kernel client or no reported state, and true
   * only when that state reports busy.
   */
  val isKernelWorking get() = kernelState?.isBusy() ?: false

  val kernelState get() = session?.kernelClient?.executionState

  companion object {
    fun getInstance(
      project: Project,
      notebookFile: BackedNotebookVirtualFile
    ): JupyterExecutionManager {
      return JupyterExecutionManager(project, notebookFile)
    }

    fun getInstance(project: Project, file: VirtualFile): JupyterExecutionManager {
      // A plain VirtualFile is first resolved through takeBackend, so both overloads construct the
      // manager from a BackedNotebookVirtualFile.
      val notebookVirtualFile = BackedNotebookVirtualFile.takeBackend(file)
      return JupyterExecutionManager(project, notebookVirtualFile)
    }
  }
}
