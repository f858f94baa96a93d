/*
 * Declares a pluggable, suspending lookup of the path a notebook file has on a given Jupyter
 * server; returning null means the provider has no path for that file.
 */
package com.intellij.jupyter.core.jupyter.connections.notebook.path

import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface NotebookPathProvider {
  suspend fun getNotebookPath(project: Project, file: VirtualFile, server: JupyterServer): String?

  companion object {
    private const val EP_NAME = "com.intellij.jupyter.core.jupyter.connections.execution.notebookPathProvider"

    // Implementations register under the name above and are read through this extension point.
    val EP: ExtensionPointName<NotebookPathProvider> = ExtensionPointName.create(EP_NAME)

    const val LOCAL_FILE_CONNECTED_TO_REMOTE_SERVER_PREFIX: String = "localFileConnectedToRemoteServer"
  }
}
