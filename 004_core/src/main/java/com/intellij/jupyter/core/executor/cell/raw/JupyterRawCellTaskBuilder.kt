/*
 * Handles raw cells by returning a task that succeeds without running anything.
 */
package com.intellij.jupyter.core.executor.cell.raw

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.task.JupyterEmptySuccessTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project

class JupyterRawCellTaskBuilder : JupyterCellTaskBuilder {
    override suspend fun createTaskIfApplicable(
        project: Project,
        notebookVirtualFile: BackedNotebookVirtualFile,
        cellPointer: NotebookIntervalPointer
    ): JupyterExecutionTask? {
        // A pointer whose cell is gone yields null, so createTask moves on to the next builder.
        val cellLinesInterval = cellPointer.get() ?: return null
        // Any non-raw cell is left to other builders.
        if (cellLinesInterval.type != CellType.RAW) return null

        return JupyterEmptySuccessTask(notebookVirtualFile, project)
    }
}
