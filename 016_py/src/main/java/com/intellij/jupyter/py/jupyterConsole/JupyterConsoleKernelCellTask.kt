/*
 * Runs a console cell on the kernel of the attached notebook, not on a kernel of its own. The cell
 * and its source come from the console file, while doExecuteTask looks up the execution session
 * through attachedNotebookVirtualFile.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.kernel.executor.JupyterTaskBaseCallback
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

class JupyterConsoleKernelCellTask(
  cellPointer: NotebookIntervalPointer,
  consoleFile: BackedNotebookVirtualFile,
  val attachedNotebookVirtualFile: BackedNotebookVirtualFile,
  project: Project,
  source: String = consoleFile.notebook.getCell(cellPointer.get()!!.ordinal).source,
  additionalCallbacks: List<JupyterTaskBaseCallback> = emptyList()
) : JupyterKernelCellTask(cellPointer, consoleFile, project, source, additionalCallbacks) {

  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult {
    // Returns Aborted instead of failing when the project is null.
    val project = this.project ?: return JupyterTaskExecutorResult.Aborted

    val jupyterExecutor = JupyterExecutionManager.getInstance(project, attachedNotebookVirtualFile)
    // A null session means the attached notebook has no running kernel, so the task is aborted
    // before anything is sent.
    val session = jupyterExecutor.session ?: return JupyterTaskExecutorResult.Aborted

    return executeKernelTask(scope, session)
  }
}
