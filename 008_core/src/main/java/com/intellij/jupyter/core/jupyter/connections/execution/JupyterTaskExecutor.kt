package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

/**
 * Executes notebook cells; a null result from either create or execute method means this executor
 * does not apply.
 */
interface JupyterTaskExecutor {

  /**
   * Creates tasks for the given cell, or returns null if this executor does not apply to it
   **/
  fun createTasksIfApplicable(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    document: Document,
    cellPointer: NotebookIntervalPointer
  ): List<JupyterExecutionTask>?

  /**
   * Returns result if task executor knows how to execute the task
   */
  suspend fun executeIfApplicable(task: JupyterExecutionTask): JupyterTaskExecutorResult?


  /**
   * Called when tasks are canceled because of an error in [taskWithError]
   */
  fun onTasksCanceled(taskWithError: JupyterExecutionTask, canceledTasks: List<JupyterExecutionTask>)

  /**
   * Interrupts the execution for the given notebook
   */
  fun interruptExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): Unit


}
