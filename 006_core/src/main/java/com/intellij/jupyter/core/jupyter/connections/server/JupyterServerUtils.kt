/*
 * Resolves the Jupyter server a notebook file is connected to. The chain runs from the file to its
 * connection config, then to connection parameters, then to the server registered for them.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object JupyterServerUtils {
  fun getJupyterServer(project: Project, virtualFile: VirtualFile?): JupyterServer? {
    val settingsManager = JupyterConnectionSettingsManager.getInstance()
    // A null at any step ends the chain with null, including a null file or one that takeIfBacked
    // rejects.
    return virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
      ?.let { settingsManager.getConfigForVirtualFileOrDefault(it, project) }
      ?.getConnectionParameters(project, virtualFile)
      ?.let { JupyterServers.getInstance().getServer(it) }
  }

  /**
   * Gives null, not false, when no server resolves. It is true only when the server's config is a
   * JupyterConfiguredServerConfig.
   */
  fun isConfiguredServer(project: Project, virtualFile: VirtualFile?): Boolean? {
    return getJupyterServer(project, virtualFile)
      ?.let { JupyterConnectionSettingsManager.getInstance().getConfig(it.connectionParameters.configId) is JupyterConfiguredServerConfig }
  }
}
