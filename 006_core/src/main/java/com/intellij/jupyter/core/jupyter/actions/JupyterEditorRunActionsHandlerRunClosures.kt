/*
 * The four named closures share one body. Each is built with the project, the notebook file and
 * the cell pointers picked when its action ran. Once launched, it hands those pointers to the
 * notebook's JupyterExecutionManager in a single runCells call. The subclasses add no behaviour
 * and differ only in name.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * The background parts of JupyterEditorRunActionsHandler: each queues the cells its entry point
 * captured on the notebook's execution manager.
 */
internal open class JupyterEditorRunActionsHandlerRunCellsClosure(
  private val project: Project,
  private val file: BackedNotebookVirtualFile,
  private val cellPointers: List<NotebookIntervalPointer>,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // With an empty selection it returns before the execution manager is looked up, so nothing is
    // queued.
    if (cellPointers.isEmpty()) return
    // All pointers go in one call, in the order the entry point captured them.
    JupyterExecutionManager.getInstance(project, file).runCells(cellPointers)
  }
}

internal class JupyterEditorRunActionsHandlerRunCellClosure(project: Project, file: BackedNotebookVirtualFile, cellPointers: List<NotebookIntervalPointer>)
  : JupyterEditorRunActionsHandlerRunCellsClosure(project, file, cellPointers)

internal class JupyterEditorRunActionsHandlerRunAllClosure(project: Project, file: BackedNotebookVirtualFile, cellPointers: List<NotebookIntervalPointer>)
  : JupyterEditorRunActionsHandlerRunCellsClosure(project, file, cellPointers)

internal class JupyterEditorRunActionsHandlerRunAllAboveClosure(project: Project, file: BackedNotebookVirtualFile, cellPointers: List<NotebookIntervalPointer>)
  : JupyterEditorRunActionsHandlerRunCellsClosure(project, file, cellPointers)

internal class JupyterEditorRunActionsHandlerRunAllBelowClosure(project: Project, file: BackedNotebookVirtualFile, cellPointers: List<NotebookIntervalPointer>)
  : JupyterEditorRunActionsHandlerRunCellsClosure(project, file, cellPointers)
