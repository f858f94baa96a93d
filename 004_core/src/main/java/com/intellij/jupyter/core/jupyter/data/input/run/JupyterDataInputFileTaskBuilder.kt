/*
 * Decides whether a cell should be run as a data input task and builds it if so. It returns null
 * when the pointer no longer resolves to an interval, when the cell type is not DATA_INPUT, or
 * when the cell has no file metadata. Otherwise the cell's metadata is wrapped into task data and
 * a JupyterDataInputCellTask is created for the same pointer.
 */
package com.intellij.jupyter.core.jupyter.data.input.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.data.input.importFileMetadataOrDefault
import com.intellij.jupyter.core.jupyter.data.input.hasFileMetadata
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterDataInputFileTaskBuilder : JupyterCellTaskBuilder {
  override suspend fun createTaskIfApplicable(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer): JupyterExecutionTask? {
    val interval = cellPointer.get() ?: return null
    // The with block brings JupyterCellLinesProvider.Util into scope so its jupyterCellType
    // extension can be read on the interval.
    if (with(JupyterCellLinesProvider.Util) { interval.jupyterCellType } != JupyterCellType.DATA_INPUT) return null
    val cell = notebookVirtualFile.notebook.getCell(interval.ordinal)
    if (!cell.hasFileMetadata) return null
    // Because hasFileMetadata was checked above, this yields the cell's stored metadata rather
    // than the default.
    val metadata = JupyterDataInputGenerateCodeTaskData(cell.importFileMetadataOrDefault)
    return JupyterDataInputCellTask(metadata, notebookVirtualFile, project, cellPointer)

  }
}
