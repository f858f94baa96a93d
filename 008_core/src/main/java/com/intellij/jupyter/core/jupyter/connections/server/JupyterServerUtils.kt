/*
 * Resolves the server for a file: the file's connection config, or the default one, yields
 * connection parameters, which select the shared server in JupyterServers; null parameters mean no
 * server.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager

object JupyterServerUtils {
  fun getJupyterServer(project: Project, virtualFile: VirtualFile?): JupyterServer? {
    return JupyterConnectionSettingsManager.getInstance()
      .getConfigForVirtualFileOrDefault(virtualFile, project)
      .getConnectionParameters(project, virtualFile)
      ?.let { JupyterServers.getInstance().getServer(it) }
  }
}
