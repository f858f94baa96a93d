/*
 * Defines the common shape of a saved Jupyter server config and turns it into connection
 * parameters for one notebook. A configured config converts itself directly. A managed config is
 * resolved through the notebook's module, that module's managed-server configuration, and the
 * execution service's controller for it. A null result means there is no module, service,
 * controller or started server.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider.Companion.getJupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe

sealed interface JupyterServerConfig {
  val id: String

  @NlsSafe
  val name: String

  /**
   * Defaults to the display name; implementers can override it.
   */
  val authority: String
    get() = name

  fun getConnectionParameters(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
  ): JupyterConnectionParameters? {
    when (this) {
      is JupyterConfiguredServerConfig -> return toConnectionParameters()
      is JupyterManagedServerConfig -> {
        // A notebook file that belongs to no module in the project yields null.
        val module = ModuleUtilCore.findModuleForFile(notebookVirtualFile.file, project) ?: return null
        return getManagedServerEffectiveConnectionParameters(
          module,
          notebookVirtualFile)
      }
    }
  }

  private fun getManagedServerEffectiveConnectionParameters(module: Module, virtualFile: BackedNotebookVirtualFile? = null): JupyterConnectionParameters? {
    val managedServerConfiguration = module.getJupyterManagedServerConfiguration(virtualFile)
    val controller = JupyterManagedServerExecutionServiceProvider.getInstance()?.getManaged(
      managedServerConfiguration)
    // Parameters come only from a controller already in the started state; any other state, or a
    // missing service or controller, yields null.
    val started = controller?.state as? JupyterServerStarted ?: return null
    return started.connectionParameters
  }
}
