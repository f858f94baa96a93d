/*
 * Identifies one managed server configuration within a module. Its label and its running state are
 * both read from application services on every call rather than stored.
 */
package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.module.Module

data class JupyterRuntimeManagedServerInfo(
  val configId: String,
  val module: Module,
  val workingDirectory: String?,
  private val presentableName: String,
) {

  companion object {
    val DATA_KEY = DataKey.create<JupyterRuntimeManagedServerInfo>("JupyterRuntimeManagedServerInfo")
  }

  /**
   * With more than one managed server, the configuration name is prefixed, as in "Local: Python
   * 3". An unknown config id keeps the plain name.
   */
  fun getDisplayName() =
    if (!JupyterConnectionSettingsManager.getInstance().isMoreThanOneManaged()) {
      presentableName
    }
    else {
      JupyterConnectionSettingsManager.getInstance().getConfig(configId)?.let { "${it.name}: $presentableName" } ?: presentableName
    }

  /**
   * False when no execution exists for this info or its state is null.
   */
  fun isJupyterServerStarted() =
    JupyterManagedServerExecutionServiceProvider.getInstance().getManaged(this)?.state?.isStarted == true
}
