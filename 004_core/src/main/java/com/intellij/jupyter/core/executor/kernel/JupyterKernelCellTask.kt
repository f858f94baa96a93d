/*
 * Runs a notebook cell's source on the kernel as a cell-execution task, with a cell output updater
 * and a next-input callback placed ahead of any extra callbacks. The source defaults to the cell's
 * current text, found through the pointer. When execution ends, every callback except the updater
 * is disposed, so the updater stays alive.
 */
package com.intellij.jupyter.core.executor.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.kernel.executor.JupyterNextInputCallback
import com.intellij.jupyter.core.kernel.executor.JupyterTaskBaseCallback
import com.intellij.jupyter.core.kernel.executor.JupyterTaskCellOutputUpdater
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope

/**
 * The default source needs cellPointer to resolve at construction; if it does not, the non-null
 * assertion throws. The updater must stay first in the list, because the callback getter reads the
 * first element.
 */
open class JupyterKernelCellTask(
  override val cellPointer: NotebookIntervalPointer,
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project,
  source: String = notebookVirtualFile.notebook.getCell(cellPointer.get()!!.ordinal).source,
  additionalCallbacks: List<JupyterTaskBaseCallback> = emptyList()
) : JupyterKernelTask(
  source,
  JupyterKernelTask.Options.cellExecution(cellPointer),
  listOf(JupyterTaskCellOutputUpdater(project, notebookVirtualFile, cellPointer),
         JupyterNextInputCallback(project, notebookVirtualFile, cellPointer)) + additionalCallbacks,
  notebookVirtualFile,
  project
),
                         JupyterCellTask
{
  // The cast depends on the list order set in the constructor; moving the updater away from the
  // front makes this getter throw.
  private val callback: JupyterTaskCellOutputUpdater
    get() = callbacks.first() as JupyterTaskCellOutputUpdater

  // The output updater is kept alive; all other callbacks are disposed once execution ends.
  override suspend fun doExecuteTask(scope: CoroutineScope) = try {
    // The finally block runs on success, failure and cancellation alike, so extra callbacks are
    // disposed on every exit path.
    super.doExecuteTask(scope)
  }
  finally {
    (callbacks - callback).forEach { Disposer.dispose(it as Disposable) }
  }
}
