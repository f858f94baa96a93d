/*
 * Chooses an execution task for a notebook cell by asking each registered builder extension in
 * turn. The first non-null task is returned; if no builder accepts the cell, an error containing
 * the cell's text is logged and null is returned.
 */
package com.intellij.jupyter.core.executor.cell

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

/**
 * This service should return preconfigured task to execute on the given cell.
 */
interface JupyterCellTaskBuilder {
    /**
     * Returns null when this builder does not handle the cell, which lets the next extension try.
     */
    suspend fun createTaskIfApplicable(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer): JupyterExecutionTask?

    companion object {
        private const val EP_NAME = "com.intellij.jupyter.core.jupyter.connections.execution.jupyterCellTaskBuilder"

        private val EP = ExtensionPointName<JupyterCellTaskBuilder>(EP_NAME)

        suspend fun createTask(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer): JupyterExecutionTask? {
            // Builders are tried in extensionList order, so an earlier builder shadows later ones
            // for the same cell.
            EP.extensionList.forEach { builder ->
                builder.createTaskIfApplicable(project, notebookVirtualFile, cellPointer)?.let { return it }
            }

            // The logged text is null when the pointer no longer resolves or the file has no
            // document.
            thisLogger().error("Can't fin executor for cell:\n ${cellPointer.get()?.let { FileDocumentManager.getInstance().getDocument(notebookVirtualFile.file)?.getContentText(it) }}")
            return null
        }
    }
}
