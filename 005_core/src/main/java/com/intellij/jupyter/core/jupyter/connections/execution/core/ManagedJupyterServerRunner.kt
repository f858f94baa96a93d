/*
 * Extension point through which plugins start a managed Jupyter server for a file and kernel. The
 * companion asks each registered runner in turn and returns the first non-null execution, or null
 * if no runner handles the request.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface ManagedJupyterServerRunner {
  companion object {
    val EP_NAME: ExtensionPointName<ManagedJupyterServerRunner> =
      ExtensionPointName.create("com.intellij.jupyter.core.jupyter.connections.execution.core.managedJupyterServerRunner")

    suspend fun startServer(project: Project,
                            virtualFile: VirtualFile,
                            kernelName: String?,
                            settings: JupyterManagedServerConfig): JupyterServerExecution? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.startServer(project, virtualFile, kernelName, settings) }
  }

  /**
   * Returning null declines the request, which lets the companion's lookup move on to the next
   * registered runner.
   */
  suspend fun startServer(project: Project,
                          virtualFile: VirtualFile,
                          kernelName: String?,
                          settings: JupyterManagedServerConfig): JupyterServerExecution?
}
