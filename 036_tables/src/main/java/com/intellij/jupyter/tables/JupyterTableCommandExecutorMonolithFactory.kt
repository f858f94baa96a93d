/*
 * Provides a factory that always builds a JupyterTableCommandExecutor directly from its arguments.
 */
package com.intellij.jupyter.tables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class JupyterTableCommandExecutorMonolithFactory : JupyterTableCommandExecutorFactory {
  override fun getJupyterTableCommandExecutor(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    cellPointer: NotebookIntervalPointer?,
    editor: Editor
  ): JupyterTableCommandExecutor {
    // Never returns null, so the extension lookup stops at this factory once it reaches it.
    return JupyterTableCommandExecutor(project, notebookVirtualFile, cellPointer, editor)
  }
}
