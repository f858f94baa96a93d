/*
 * Chooses the kernel spec for a new notebook from the connection config that applies to a file, or
 * from the project default. A managed server always yields a fixed Python 3 spec. A configured
 * server yields that server's default kernel, and falls back to the same Python 3 spec when the
 * server reports none.
 */
package com.intellij.jupyter.py.actions

import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal fun getMostSuitableKernelSpec(virtualFile: VirtualFile?, project: Project): JupyterKernelSpec? {
  val connectionSettings = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(virtualFile, project)

  // This `when` is an expression with no else branch, so it compiles only if these two config
  // types cover every value the manager can return.
  return when (connectionSettings) {
    is JupyterManagedServerConfig -> {
      getPython3KernelSpec()
    }
    is JupyterConfiguredServerConfig -> {
      val connectionParameters = connectionSettings.toConnectionParameters()
      val server = JupyterServers.getInstance().getServer(connectionParameters)
      server.defaultKernel ?: getPython3KernelSpec()
    }
  }
}


internal fun getPython3KernelSpec(): JupyterKernelSpec {
  return JupyterKernelBase("Python 3", "python", "python3")
}
