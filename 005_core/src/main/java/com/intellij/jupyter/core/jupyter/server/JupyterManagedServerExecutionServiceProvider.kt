/*
 * Defines a pluggable service that finds, starts and stops or detaches managed Jupyter server
 * executions for a given server info. getInstance picks the first registered extension, or else a
 * private Default that finds and starts nothing. Callers therefore must treat null executions as
 * possible. stopOrDetach returns a Job so callers can wait on, or observe, the outcome.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

interface JupyterManagedServerExecutionServiceProvider {

  companion object {
    @JvmStatic
    fun getInstance(): JupyterManagedServerExecutionServiceProvider {
      // Only the first registered extension is used, and any further ones are ignored.
      return EP.extensionList.firstOrNull() ?: Default
    }

    val EP =
      ExtensionPointName.create<JupyterManagedServerExecutionServiceProvider>("com.intellij.jupyter.core.jupyterManagedServerExecutionServiceProvider")
  }

  /**
   * A null result means no execution is known for this configuration.
   */
  fun getManaged(managedServerConfiguration: JupyterRuntimeManagedServerInfo): JupyterServerExecution?

  fun startManagedServer(
    managedServerConfiguration: JupyterRuntimeManagedServerInfo,
    settings: JupyterManagedServerConfig,
  ): JupyterServerExecution?

  fun stopOrDetach(managedServerConfiguration: JupyterRuntimeManagedServerInfo, decision: ProcessCloseConfirmation): Job

  private object Default : JupyterManagedServerExecutionServiceProvider {
    /**
     * The Nothing? return type narrows the interface's type, so the result can only be null.
     */
    override fun getManaged(managedServerConfiguration: JupyterRuntimeManagedServerInfo): Nothing? {
      return null
    }

    override fun startManagedServer(
      managedServerConfiguration: JupyterRuntimeManagedServerInfo,
      settings: JupyterManagedServerConfig,
    ): Nothing? {
      return null
    }

    /**
     * Nothing exists to stop, so a new standalone Job is returned that is tied to no server work.
     */
    override fun stopOrDetach(managedServerConfiguration: JupyterRuntimeManagedServerInfo, decision: ProcessCloseConfirmation): CompletableJob = Job()
  }
}
