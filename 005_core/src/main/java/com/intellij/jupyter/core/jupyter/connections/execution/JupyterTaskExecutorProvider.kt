/*
 * Acts as one task executor that delegates to the executors registered under its extension point.
 * Creating and executing tasks asks the extensions in registration order and returns the first
 * non-null result, or null when none applies. Interruption and cancellation notices go to all
 * extensions.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

object JupyterTaskExecutorProvider : JupyterTaskExecutor {

  private const val EP_NAME = "com.intellij.jupyter.core.jupyter.connections.execution.jupyterTaskExecutorProvider"

  val EP: ExtensionPointName<JupyterTaskExecutor> = ExtensionPointName<JupyterTaskExecutor>(EP_NAME)

  override fun createTasksIfApplicable(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    document: Document,
    cellPointer: NotebookIntervalPointer,
  ): List<JupyterExecutionTask>? {
    // The return inside forEach leaves the whole function, so once one extension returns a list,
    // later extensions are not asked.
    EP.extensionList.forEach {
      val result = it.createTasksIfApplicable(project, notebookVirtualFile, document, cellPointer)
      if (result != null) return result
    }
    return null
  }

  override suspend fun executeIfApplicable(task: JupyterExecutionTask): JupyterTaskExecutorResult? {
    EP.extensionList.forEach {
      val result = it.executeIfApplicable(task)
      if (result != null) return result
    }
    return null
  }

  /**
   * Unlike the lookups above, every extension is called, with no early stop.
   */
  override fun interruptExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    EP.extensionList.forEach {
      it.interruptExecution(project, notebookVirtualFile)
    }
  }

  override fun onTasksCanceled(taskWithError: JupyterExecutionTask, canceledTasks: List<JupyterExecutionTask>) {
    EP.extensionList.forEach {
      it.onTasksCanceled(taskWithError, canceledTasks)
    }
  }

}
