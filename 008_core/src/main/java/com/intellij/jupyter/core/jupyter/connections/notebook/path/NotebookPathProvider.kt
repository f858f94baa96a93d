package com.intellij.jupyter.core.jupyter.connections.notebook.path

import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface NotebookPathProvider {
  /**
   * Returns nullable string that defines how this [file] will be represented on kernel.
   * If nullable value returned, as absolute path will be used [VirtualFile.path]
   */
  suspend fun getNotebookPath(project: Project, file: VirtualFile, server: JupyterServer): String?

  companion object {
    // This string must match the extension point declared in the plugin descriptor, or no
    // providers are found.
    private const val EP_NAME = "com.intellij.jupyter.core.jupyter.connections.execution.notebookPathProvider"

    val EP = ExtensionPointName.create<NotebookPathProvider>(EP_NAME)

    suspend fun calculateNotebookPath(project: Project, file: VirtualFile, server: JupyterServer): String? {
      // Providers are asked in registration order and the first non-null answer wins; the default
      // fallback means the result is never actually null despite the nullable type.
      return EP.extensionList.firstNotNullOfOrNull { it.getNotebookPath(project, file, server) }
               ?: DefaultNotebookPathProvider.getNotebookPath(project, file, server)
    }
  }
}
