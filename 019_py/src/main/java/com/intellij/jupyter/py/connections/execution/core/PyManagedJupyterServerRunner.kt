/*
 * Chooses how a managed Jupyter server starts for a notebook file. When the registry flag is on,
 * Python notebooks get a JupyterIpyKernelExecution and other files get null. Otherwise the file's
 * module is resolved and turned into a managed server configuration. That configuration goes with
 * the settings to the execution service, whose result is returned.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.core.ManagedJupyterServerRunner
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.py.connections.managed.server.JupyterIpyKernelExecution
import com.intellij.jupyter.py.helper.JupyterPyProjectModulesUtils
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile

class PyManagedJupyterServerRunner : ManagedJupyterServerRunner {
  override fun startServer(project: Project, virtualFile: VirtualFile, kernelName: String?, settings: JupyterManagedServerConfig): JupyterServerExecution? {
    // The registry check comes first, so with the flag on there is no module lookup and the
    // settings are not used.
    if (Registry.`is`("jupyter.core.managed.ipykernel")) {
      return startForIpyKernel(virtualFile)
    }

    // A missing module is thrown as an exception instead of being returned as null, so callers can
    // tell it apart from an unsupported file.
    val module = JupyterPyProjectModulesUtils.getSuitableModule(project, virtualFile)
                 ?: throw IllegalStateException("Cannot find module for the server")
    val managedServerConfig = JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, virtualFile)
    return JupyterManagedServerExecutionServiceProvider.getInstance().startManagedServer(managedServerConfig, settings)
  }

  fun startForIpyKernel(virtualFile: VirtualFile): JupyterServerExecution? {
    // Gives null for any file that is not a Python notebook, and startServer passes that null
    // straight on.
    return if (virtualFile.isPyNotebook) JupyterIpyKernelExecution() else null
  }
}
