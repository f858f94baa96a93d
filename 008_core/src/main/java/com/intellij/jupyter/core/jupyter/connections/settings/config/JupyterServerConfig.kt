/*
 * Turns a saved server config into the parameters needed to connect to it. Configured servers
 * convert directly. Managed servers first resolve the managed configuration for a module (and
 * optionally a file), then ask the execution service for the matching server. Connection
 * parameters are read only from that server's Started state.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStartError
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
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
   * Defaults to the display name unless an implementation overrides it.
   */
  val authority: String
    get() = name

  fun getConnectionParameters(module: Module): JupyterConnectionParameters? =
    when (this) {
      is JupyterManagedServerConfig -> getManagedServerEffectiveConnectionParameters(module)
      is JupyterConfiguredServerConfig -> toConnectionParameters()
    }

  /**
   * The managed lookup is keyed by module, so a missing file, or a file that belongs to no module,
   * yields null instead of a guess.
   */
  fun getConnectionParameters(project: Project, virtualFile: VirtualFile?): JupyterConnectionParameters? =
    when (this) {
      is JupyterManagedServerConfig -> {
        when (virtualFile) {
          null -> null
          else -> {
            val factoryModule = ModuleUtilCore.findModuleForFile(virtualFile, project)
            when (factoryModule) {
              null -> null
              else -> getManagedServerEffectiveConnectionParameters(factoryModule, virtualFile)
            }
          }
        }
      }
      is JupyterConfiguredServerConfig -> toConnectionParameters()
    }

  /**
   * The file defaults to null for module-only lookups and is passed unchanged to the configuration
   * provider.
   */
  private fun getManagedServerEffectiveConnectionParameters(module: Module, virtualFile: VirtualFile? = null): JupyterConnectionParameters? {
    val config = JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, virtualFile)
    // Null here means no server exists for this configuration, and the null branch below handles
    // it.
    val server = JupyterManagedServerExecutionServiceProvider.getInstance().getManaged(config)
    val state = server?.state
    return when (state) {
      is JupyterServerStarted -> state.connectionParameters
      // Only a started server has connection parameters
      JupyterServerFinished, JupyterServerStarting, JupyterServerStopped, JupyterServerPackageInstalling, is JupyterServerStartError, null -> null
    }
  }
}
