/*
 * Routes each executor call through the extensions registered under EP, in registration order.
 * Task creation and execution stop at the first extension that returns a non-null value, and
 * return null when none does. Cancellation and interruption are forwarded to every extension.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Aggregates and uses all the [JupyterTaskExecutor] registered in [EP]
 */
object JupyterTaskExecutorProvider : JupyterTaskExecutor {
  private const val EP_NAME = "com.intellij.jupyter.core.jupyter.connections.execution.jupyterTaskExecutorProvider"
  val EP = ExtensionPointName<JupyterTaskExecutor>(EP_NAME)

  /**
   * An extension returning an empty list still wins, since only null passes the request on to the
   * next extension.
   */
  override fun createTasksIfApplicable(project: Project,
                                       notebookVirtualFile: BackedNotebookVirtualFile,
                                       document: Document,
                                       cellPointer: NotebookIntervalPointer): List<JupyterExecutionTask>? {
    for (it in EP.extensionList) {
      val tasks = it.createTasksIfApplicable(project, notebookVirtualFile, document, cellPointer)
      if (tasks != null) {
        return tasks
      }
    }
    return null
  }

  /**
   * Each extension is awaited in turn, so later ones run only after earlier ones return null.
   */
  override suspend fun executeIfApplicable(task: JupyterExecutionTask): JupyterTaskExecutorResult? {
    for (provider in EP.extensionList) {
      val result = provider.executeIfApplicable(task)
      if (result != null) {
        return result
      }
    }
    return null
  }

  /**
   * Every extension is notified, whether or not it created or ran these tasks.
   */
  override fun onTasksCanceled(taskWithError: JupyterExecutionTask, canceledTasks: List<JupyterExecutionTask>) {
    for (it in EP.extensionList) {
      it.onTasksCanceled(taskWithError, canceledTasks)
    }
  }

  override fun interruptExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    EP.extensionList.forEach { provider -> provider.interruptExecution(project, notebookVirtualFile) }
  }
}
