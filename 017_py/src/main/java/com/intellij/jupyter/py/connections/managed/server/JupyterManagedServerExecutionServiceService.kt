package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController

class JupyterManagedServerExecutionServiceService : JupyterManagedServerExecutionServiceProvider {
  /**
   * Looked up on every access instead of cached, so each call goes to the current service
   * instance.
   */
  private val delegate: JupyterManagedServersService
    get() = JupyterManagedServersService.getInstance()

  /**
   * Returns null when no server exists for this configuration; it never starts one.
   */
  override fun getManaged(managedServerConfiguration: JupyterRuntimeManagedServerInfo): JupyterServerController? =
    delegate.getServer(managedServerConfiguration)
}
