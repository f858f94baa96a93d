/*
 * Handles raw cells: a raw cell gets a task that succeeds without running anything, and any other
 * cell gets null so another JupyterCellTaskBuilder can handle it.
 */
package com.intellij.jupyter.core.executor.cell.raw

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.task.JupyterEmptySuccessTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project

class JupyterRawCellTaskBuilder : JupyterCellTaskBuilder {
  override suspend fun createTaskIfApplicable(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer): JupyterExecutionTask? {
    // A pointer whose interval no longer exists also gives null.
    val cell = cellPointer.get() ?: return null
    if (cell.type != NotebookCellLines.CellType.RAW) {
      return null
    }
    return JupyterEmptySuccessTask(notebookVirtualFile, project)
  }
}
