/*
 * The project, the file and the section's cell pointers are fixed at construction, so the cells
 * queued are those the section held when the action fired. The coroutine scope it receives goes
 * unused.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** The background part of JupyterRunSectionAction: queues the section's cells on the notebook's execution manager. */
internal class JupyterRunSectionActionActionPerformedClosure(
  private val project: Project,
  private val file: BackedNotebookVirtualFile,
  private val intervalPointers: List<NotebookIntervalPointer>,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // An empty section returns before the execution manager is looked up, so nothing is queued.
    if (intervalPointers.isEmpty()) return
    JupyterExecutionManager.getInstance(project, file).runCells(intervalPointers)
  }
}
