/*
 * Turns a notebook cell into a kernel execution task. It returns null when the cell pointer no
 * longer resolves or the cell is not a code cell.
 */
package com.intellij.jupyter.core.kernel.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelTask
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project

internal class JupyterKernelTaskBuilder : JupyterCellTaskBuilder {
  override suspend fun createTaskIfApplicable(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    cellPointer: NotebookIntervalPointer,
  ): JupyterKernelTask? {
    val interval = cellPointer.get() ?: return null
    // Any non-CODE type, such as markdown, gets no task.
    if (interval.type != NotebookCellLines.CellType.CODE) return null
    // The task keeps the pointer rather than the resolved interval, so later edits that move the
    // cell are tracked.
    return JupyterKernelCellTask(cellPointer, notebookVirtualFile, project)
  }
}
