/*
 * Defines an extension point through which table command executors are created for a notebook
 * cell, and a lookup that asks the registered factories in extension-list order.
 */
package com.intellij.jupyter.tables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.scientific.tables.api.DSTableCommandExecutor

interface JupyterTableCommandExecutorFactory {
    /**
     * Returns null to let the next registered factory handle the request.
     */
    fun getJupyterTableCommandExecutor(project: Project,
                                       notebookVirtualFile: BackedNotebookVirtualFile,
                                       cellPointer: NotebookIntervalPointer?,
                                       editor: Editor): DSTableCommandExecutor?

  companion object {
    val EP_NAME: ExtensionPointName<JupyterTableCommandExecutorFactory> =
      ExtensionPointName.create("com.intellij.jupyter.tables.jupyterTableCommandExecutorFactory")

    // Returns the first non-null executor; if every factory returns null, or none is registered,
    // firstNotNullOf throws NoSuchElementException.
    fun getJupyterTableCommandExecutor(project: Project,
                                       notebookVirtualFile: BackedNotebookVirtualFile,
                                       cellPointer: NotebookIntervalPointer?,
                                       editor: Editor
    ): DSTableCommandExecutor = EP_NAME.extensionList.firstNotNullOf { it.getJupyterTableCommandExecutor(project, notebookVirtualFile, cellPointer, editor) }
  }
}
