/*
 * Task that does nothing and reports successful completion at once. Marked JupyterNotKernelTask,
 * so it needs no kernel, and its purpose is SERVICE.
 */
package com.intellij.jupyter.core.executor.task

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

class JupyterEmptySuccessTask(notebookVirtualFile: BackedNotebookVirtualFile, project: Project) :
  JupyterExecutionTask(notebookVirtualFile, project), JupyterNotKernelTask {

  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult {
    return JupyterTaskExecutorResult.FinishedSuccessfully
  }
}
