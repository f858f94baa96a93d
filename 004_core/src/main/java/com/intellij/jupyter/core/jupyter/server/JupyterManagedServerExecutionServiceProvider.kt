/*
 * Declares the extension point for the component that turns managed server info into a
 * JupyterServerController, and only the first registered extension is ever used.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.openapi.extensions.ExtensionPointName
import kotlin.jvm.JvmStatic

interface JupyterManagedServerExecutionServiceProvider {
  companion object {
    @JvmStatic
    fun getInstance(): JupyterManagedServerExecutionServiceProvider? {
      // Returns null when nothing is registered, and any extension after the first is ignored.
      return EP.extensionList.firstOrNull()
    }

    val EP: ExtensionPointName<JupyterManagedServerExecutionServiceProvider> =
      ExtensionPointName.create("com.intellij.jupyter.core.jupyterManagedServerExecutionServiceProvider")
  }

  /**
   * A null result means this provider yields no controller for the given info.
   */
  fun getManaged(managedServerConfiguration: JupyterRuntimeManagedServerInfo): JupyterServerController?
}
