/*
 * Forwards lifecycle events of notebook cell tasks to the execution state of that cell's notebook,
 * and ignores all other task types. Each callback looks up the state from the task's project and
 * notebook file, casts it to JupyterExecutionStateImpl and updates it on the EDT. The three
 * callbacks report submission, start and stop of a cell.
 */
package com.intellij.jupyter.core.executor.info

import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.openapi.application.EDT

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JupyterNotebookExecutionListenerBridge : JupyterExecutionListener {
  override suspend fun taskSubmitted(task: JupyterExecutionTask) {
    // Non-cell tasks return here and never update any notebook state.
    if (task !is JupyterCellTask) return // todo server side task?

    val notebookVirtualFile = task.notebookVirtualFile
    // A task without a project is dropped before switching to the EDT.
    val project = task.project ?: return
    val runtimeManager = JupyterExecutionState.getInstance(project, notebookVirtualFile) as JupyterExecutionStateImpl

    withContext(Dispatchers.EDT) {
      runtimeManager.cellSubmitted(task.cellPointer)
    }
  }

  override suspend fun taskStarted(task: JupyterExecutionTask) {
    if (task !is JupyterCellTask) return // todo server side task?

    val notebookVirtualFile = task.notebookVirtualFile

    withContext(Dispatchers.EDT) {
      // Unlike in taskSubmitted, the project is read here after the switch to the EDT.
      val project = task.project ?: return@withContext
      val runtimeManager = JupyterExecutionState.getInstance(project, notebookVirtualFile) as JupyterExecutionStateImpl
      runtimeManager.executionStarted(task.cellPointer)
    }
  }

  override suspend fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult) {
    if (task !is JupyterCellTask) return // todo server side task?

    // Each executor result maps to one status, for example Aborted becomes ABORTED. The when has
    // no else branch, so it must cover every result subtype.
    val status = when (executorResult) {
      is JupyterTaskExecutorResult.Failed -> JupyterExecutionStatus.ERROR
      is JupyterTaskExecutorResult.FinishedSuccessfully -> JupyterExecutionStatus.OK
      is JupyterTaskExecutorResult.Aborted -> JupyterExecutionStatus.ABORTED
    }

    val notebookVirtualFile = task.notebookVirtualFile

    withContext(Dispatchers.EDT) {
      val project = task.project ?: return@withContext
      // If the notebook file has no fileDisposable, the stop is not recorded, so the state keeps
      // whatever it last reported for that cell.
      if (notebookVirtualFile.fileDisposable == null) return@withContext
      val runtimeManager = JupyterExecutionState.getInstance(project, notebookVirtualFile) as JupyterExecutionStateImpl
      runtimeManager.executionStopped(task.cellPointer, status)
    }
  }
}
