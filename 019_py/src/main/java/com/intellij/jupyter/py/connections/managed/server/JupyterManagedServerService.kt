/*
 * Forwards each managed-server operation (lookup, start, and stop or detach) to the
 * JupyterManagedServerServiceDelegate application service. Arguments and results pass through
 * unchanged, so this provider holds no state of its own.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.Job

internal class JupyterManagedServerService : JupyterManagedServerExecutionServiceProvider {
  /**
   * The getter fetches the service from the application on every access instead of caching it, so
   * each call reaches whatever instance the application returns at that moment.
   */
  private val delegate : JupyterManagedServerServiceDelegate
    get() = ApplicationManager.getApplication().getService(JupyterManagedServerServiceDelegate::class.java)

  override fun getManaged(managedServerConfiguration: JupyterRuntimeManagedServerInfo): JupyterServerExecution? {
    return delegate.getManaged(managedServerConfiguration)
  }

  override fun stopOrDetach(managedServerConfiguration: JupyterRuntimeManagedServerInfo, decision: ProcessCloseConfirmation): Job {
    return delegate.stopOrDetach(managedServerConfiguration, decision)
  }

  override  fun startManagedServer(managedServerConfiguration: JupyterRuntimeManagedServerInfo, settings: JupyterManagedServerConfig): JupyterServerExecution {
    return delegate.startManagedServer(managedServerConfiguration, settings)
  }
}
