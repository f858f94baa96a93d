/*
 * A suspend function object that, when called with a coroutine scope, gets the execution manager
 * for the stored project and notebook file and has it run the stored cell pointers in list order.
 */
package com.intellij.jupyter.core.editor.ui

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

internal class JupyterFileDropHandlerInsertAndRunCellsClosure1x1(
  private val project: Project,
  private val notebookVirtualFile: BackedNotebookVirtualFile,
  private val cellPointers: List<NotebookIntervalPointer>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val executionManager = JupyterExecutionManager.getInstance(project, notebookVirtualFile)
    executionManager.runCells(cellPointers)
  }
}
