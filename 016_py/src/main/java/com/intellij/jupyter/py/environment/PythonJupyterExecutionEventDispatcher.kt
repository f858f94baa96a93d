/*
 * Routes notebook execution events to the per-notebook environment state manager kept in the
 * project's store. Creating a session registers a manager for its notebook file, and the other
 * events look that manager up and do nothing if none is registered. Deleting a session clears its
 * state, a stopped cell task schedules a refresh, and a started debug cell task clears inline
 * values.
 */
package com.intellij.jupyter.py.environment

import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.py.debugger.JupyterDebugCellTask
import com.intellij.jupyter.py.environment.stores.PythonEnvironmentStateManagersStore

class PythonJupyterExecutionEventDispatcher : JupyterExecutionListener {
  override suspend fun sessionCreated(session: JupyterNotebookSession) {
    val project = session.project
    val backedNotebookVirtualFile = session.virtualFile
    val manager = PythonEnvironmentStateManagersStore.getInstance(project)
    manager.addEnvironmentStateManager(backedNotebookVirtualFile)
  }

  override suspend fun sessionDeleted(session: JupyterNotebookSession) {
    val project = session.project
    val backedNotebookVirtualFile = session.virtualFile
    PythonEnvironmentStateManagersStore.getInstance(project)
      .getEnvironmentStateManager(backedNotebookVirtualFile)
      ?.sessionDeleted()
  }

  override suspend fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult) {
    val project = task.project ?: return
    val backedNotebookVirtualFile = task.notebookVirtualFile
    // Only cell tasks schedule a refresh; other execution tasks stop without touching the
    // environment.
    if (task !is JupyterCellTask) return
    PythonEnvironmentStateManagersStore.getInstance(project)
      .getEnvironmentStateManager(backedNotebookVirtualFile)
      ?.taskStopped(executorResult)
  }

  override suspend fun taskStarted(task: JupyterExecutionTask) {
    val project = task.project ?: return
    val backedNotebookVirtualFile = task.notebookVirtualFile
    // Only debug cell tasks clear inline values when they start; ordinary cell tasks leave earlier
    // inline values in place.
    if (task !is JupyterDebugCellTask) return
    PythonEnvironmentStateManagersStore.getInstance(project)
      .getEnvironmentStateManager(backedNotebookVirtualFile)
      ?.debugStart()
  }
}
