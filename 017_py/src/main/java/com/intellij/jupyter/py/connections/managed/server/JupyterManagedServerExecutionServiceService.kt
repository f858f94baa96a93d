/*
 * Fulfils the core JupyterManagedServerExecutionServiceProvider contract by forwarding lookup,
 * start and stop-or-detach requests to the JupyterManagedServersService instance from
 * getInstance(). It keeps no state of its own, so its behaviour is entirely that of the delegate.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import kotlinx.coroutines.Job

class JupyterManagedServerExecutionServiceService : JupyterManagedServerExecutionServiceProvider {
  /**
   * The service is looked up through getInstance() on every access rather than being stored in a
   * field.
   */
  private val delegate: JupyterManagedServersService
    get() = JupyterManagedServersService.getInstance()

  override fun getManaged(managedServerConfiguration: JupyterRuntimeManagedServerInfo): JupyterServerExecution? =
    delegate.getServer(managedServerConfiguration)

  /**
   * Only the server info reaches getOrStartServer. The settings argument is not passed on.
   */
  override fun startManagedServer(managedServerConfiguration: JupyterRuntimeManagedServerInfo, settings: JupyterManagedServerConfig): JupyterServerExecution =
    delegate.getOrStartServer(managedServerConfiguration)

  /**
   * Returns the delegate's Job, so callers can join or cancel the stop or detach.
   */
  override fun stopOrDetach(managedServerConfiguration: JupyterRuntimeManagedServerInfo, decision: ProcessCloseConfirmation): Job =
    delegate.stopOrDetach(managedServerConfiguration, decision)
}
