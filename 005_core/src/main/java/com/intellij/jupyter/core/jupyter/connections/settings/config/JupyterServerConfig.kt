/*
 * Gives both kinds of server settings a common shape and turns each kind into connection
 * parameters. Configured entries convert directly. Managed entries start from the file being
 * opened and go to its module, then to the module's managed-server configuration, then to the
 * execution service that runs it. Parameters come back only when that service's state is
 * JupyterServerStarted; otherwise the result is null.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

sealed interface JupyterServerConfig {
  val id: String
  val name: String

  /**
   * Defaults to the display name unless an implementing type overrides it.
   */
  val authority: String get() = name

  /**
   * For a managed config, returns null when the file is null, belongs to no module, or its server
   * has not started.
   */
  fun getConnectionParameters(project: Project, virtualFile: VirtualFile?): JupyterConnectionParameters? {
    // The interface is sealed, so this when covers every case; a new config type must add a branch
    // here.
    return when (this) {
      is JupyterManagedServerConfig -> virtualFile
        ?.let { ModuleUtilCore.findModuleForFile(it, project) }
        ?.let { getManagedServerEffectiveConnectionParameters(it, virtualFile) }

      is JupyterConfiguredServerConfig -> toConnectionParameters()
    }
  }

  private fun getManagedServerEffectiveConnectionParameters(module: Module, virtualFile: VirtualFile? = null): JupyterConnectionParameters? {
    val jupyterManagedServerConfiguration = JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(
      module, virtualFile
    )
    val managedServerExecutionService = JupyterManagedServerExecutionServiceProvider.instance.getManaged(jupyterManagedServerConfiguration)
    val serverState = managedServerExecutionService?.state
    // A service that is missing, stopping or not yet started yields null instead of stale
    // parameters.
    return (serverState as? JupyterServerStarted)?.connectionParameters
  }
}
