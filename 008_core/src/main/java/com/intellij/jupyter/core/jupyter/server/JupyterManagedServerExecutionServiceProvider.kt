/*
 * Finds the service that runs a managed Jupyter server for a given configuration. The first
 * registered extension is used; with none registered, a built-in fallback is used that never
 * supplies an execution.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.extensions.ExtensionPointName
import kotlin.jvm.JvmStatic

/**
 * Provides [JupyterServerExecution] for managed server configuration.
 */
interface JupyterManagedServerExecutionServiceProvider {
  /**
   * Null means this provider cannot run the given configuration.
   */
  fun getManaged(managedServerConfiguration: JupyterRuntimeManagedServerInfo): JupyterServerExecution?

  companion object {
    val EP = ExtensionPointName.create<JupyterManagedServerExecutionServiceProvider>(
      "com.intellij.jupyter.core.jupyterManagedServerExecutionServiceProvider")

    @JvmStatic
    fun getInstance(): JupyterManagedServerExecutionServiceProvider {
      return EP.extensionList.firstOrNull() ?: Default
    }
  }

  /**
   * Used when no extension is registered; getManaged returns null for every configuration.
   */
  private object Default : JupyterManagedServerExecutionServiceProvider {
    override fun getManaged(managedServerConfiguration: JupyterRuntimeManagedServerInfo): Nothing? {
      return null
    }
  }
}
