/*
 * Finds the Jupyter server for a file: the file's connection config (or the default) gives
 * connection parameters, which are looked up in the application-wide server cache. A second helper
 * then checks whether that server's config is a configured-server config.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object JupyterServerUtils {
  fun getJupyterServer(project: Project, virtualFile: VirtualFile?): JupyterServer? {
    val settingsManager = JupyterConnectionSettingsManager.getInstance()
    val settings = settingsManager.getConfigForVirtualFileOrDefault(virtualFile, project)
    val connectionParameters: JupyterConnectionParameters = settings.getConnectionParameters(project, virtualFile) ?: return null
    // Creates and caches a server if none exists yet for these parameters, so calling this has a
    // side effect.
    return JupyterServers.getInstance().getServer(connectionParameters)
  }

  fun isConfiguredServer(project: Project, virtualFile: VirtualFile?): Boolean? {
    // Returns null rather than false when no server can be resolved, so callers can tell "unknown"
    // from "not configured".
    val jupyterServer = getJupyterServer(project, virtualFile) ?: return null
    val config = JupyterConnectionSettingsManager.getInstance().getConfig(jupyterServer.connectionParameters.configId)
    return config is JupyterConfiguredServerConfig
  }
}
