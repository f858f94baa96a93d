package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface ManagedJupyterServerRunner {
  /**
   * Starts a server with the given configuration.
   *
   * Returns null if [settings] are not supported by this implementation.
   * Returns an active execution otherwise.
   */
  fun startServer(
    project: Project,
    virtualFile: VirtualFile,
    kernelName: String?,
    settings: JupyterManagedServerConfig,
  ): JupyterServerExecution?

  companion object {
    // This id must match the extension point declared for plugins, or no runner is found.
    val EP_NAME: ExtensionPointName<ManagedJupyterServerRunner> = ExtensionPointName.create("com.intellij.jupyter.core.jupyter.connections.execution.core.managedJupyterServerRunner")

    /** Returns the first execution started by a registered runner, or null if none supports the settings. */
    fun startServer(
      project: Project,
      virtualFile: VirtualFile,
      kernelName: String?,
      settings: JupyterManagedServerConfig,
    ): JupyterServerExecution? {
      // Registration order decides priority: the first runner returning non-null wins and later
      // runners are never asked.
      for (runner in EP_NAME.extensionList) {
        val execution = runner.startServer(project, virtualFile, kernelName, settings)
        if (execution != null) return execution
      }
      // Also returned when no runner is registered at all.
      return null
    }
  }
}
