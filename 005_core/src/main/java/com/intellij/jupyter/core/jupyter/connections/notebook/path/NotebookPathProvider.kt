package com.intellij.jupyter.core.jupyter.connections.notebook.path

import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface NotebookPathProvider {
  /**
   * Resolves paths for notebook files. Notebook paths are required to distinguish between notebooks in the same server
   *
   * Returns null if file is not supported by the particular instance of the extension
   */
  suspend fun getNotebookPath(project: Project, file: VirtualFile, server: JupyterServer): String?

  companion object {
    private const val EP_NAME = "com.intellij.jupyter.core.jupyter.connections.execution.notebookPathProvider"
    // Built from EP_NAME, so renaming that string detaches every registered provider.
    val EP: ExtensionPointName<NotebookPathProvider> = ExtensionPointName.create(EP_NAME)

    /**
     * Prefix of paths for notebooks that are local but connect to remote servers.
     */
    const val LOCAL_FILE_CONNECTED_TO_REMOTE_SERVER_PREFIX: String = "localFileConnectedToRemoteServer"

    // Providers are asked in extension-list order and the first non-null path wins, so a provider
    // registered earlier overrides later ones.
    suspend fun calculateNotebookPath(project: Project, file: VirtualFile, server: JupyterServer): String {
      for (provider in EP.extensionList) {
        provider.getNotebookPath(project, file, server)?.let { return it }
      }

      // Reached only when every registered provider returns null, including when none are
      // registered.
      return DefaultNotebookPathProvider.getNotebookPath(project, file, server)
    }
  }

}
