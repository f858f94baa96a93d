/*
 * Supplies the fallback notebook path by returning the file's own virtual file system path,
 * ignoring the project and server arguments.
 */
package com.intellij.jupyter.core.jupyter.connections.notebook.path

import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object DefaultNotebookPathProvider : NotebookPathProvider {
  override suspend fun getNotebookPath(project: Project, file: VirtualFile, server: JupyterServer): String {
    return file.path
  }
}
