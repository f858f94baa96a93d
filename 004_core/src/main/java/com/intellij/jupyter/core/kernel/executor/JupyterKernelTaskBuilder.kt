/*
 * Builds a kernel execution task for a notebook cell, returning null unless the pointer still
 * resolves to a cell and that cell is a code cell.
 */
package com.intellij.jupyter.core.kernel.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelTask
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project

class JupyterKernelTaskBuilder : JupyterCellTaskBuilder {

  override suspend fun createTaskIfApplicable(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    cellPointer: NotebookIntervalPointer,
  ): JupyterKernelTask? {
    // The pointer may no longer resolve to a cell, and then no task is created.
    val cell = cellPointer.get() ?: return null
    // A cell of any type other than CODE yields null instead of a task.
    if (cell.type != CellType.CODE) return null
    return JupyterKernelCellTask(cellPointer, notebookVirtualFile, project)
  }
}
