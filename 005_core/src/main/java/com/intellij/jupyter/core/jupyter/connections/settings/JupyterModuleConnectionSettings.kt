/*
 * Resolves Jupyter connection parameters from a module's connection settings, which come in two
 * kinds. Configured-server settings build parameters straight from their URI and auth handler,
 * with kernel deletion allowed. Managed-server settings look up the module's managed server
 * configuration, fetch its execution, and yield parameters only once that server has started;
 * every other state gives null.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStartError
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

sealed interface JupyterModuleConnectionSettings {
  /**
   * This overload first finds the module that owns the file. For managed servers, a null file or a
   * file outside any module yields null. Configured servers ignore both arguments.
   */
  fun getConnectionParameters(project: Project, virtualFile: VirtualFile?): JupyterConnectionParameters? = when (this) {
    is ManagedServerJupyterModuleConnectionSettings -> virtualFile?.let { file ->
      ModuleUtilCore.findModuleForFile(file, project)?.let { module ->
        getManagedServerEffectiveConnectionParameters(module, file)
      }
    }

    is ConfiguredServerJupyterModuleConnectionSettings -> JupyterConnectionParameters(
      location = JupyterConnectionParameters.Location.Direct(uri),
      noDeleteKernels = false,
      authHandler = authHandler)
  }

  fun getConnectionParameters(module: Module): JupyterConnectionParameters? = when (this) {
    is ManagedServerJupyterModuleConnectionSettings -> getManagedServerEffectiveConnectionParameters(module)

    is ConfiguredServerJupyterModuleConnectionSettings -> JupyterConnectionParameters(
      location = JupyterConnectionParameters.Location.Direct(uri),
      noDeleteKernels = false,
      authHandler = authHandler)
  }

  /**
   * The optional context file is passed to the configuration lookup together with the module. The
   * module-only overload leaves it null.
   */
  private fun getManagedServerEffectiveConnectionParameters(module: Module, context: VirtualFile? = null): JupyterConnectionParameters? {
    val config = JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, context)
    val execution = JupyterManagedServerExecutionServiceProvider.getInstance().getManaged(config)
    // Only JupyterServerStarted carries parameters. A missing execution and every other state,
    // including package installation or a start error, return null.
    return when (val state = execution?.state) {
      null, is JupyterServerFinished, JupyterServerStarting, JupyterServerStopped -> null
      JupyterServerPackageInstalling, is JupyterServerStartError -> null
      is JupyterServerStarted -> state.connectionParameters
    }
  }
}
