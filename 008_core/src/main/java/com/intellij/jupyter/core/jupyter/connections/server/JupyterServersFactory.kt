/*
 * Lets extensions build servers from connection parameters; the companion asks the registered
 * factories in extension-list order and takes the first non-null result.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterServersFactory {
  fun create(connectionParameters: JupyterConnectionParameters): JupyterServer?

  companion object {
    private const val EP_NAME = "com.intellij.jupyter.core.jupyter.connections.execution.core.jupyterServersFactory"
    val EP = ExtensionPointName.create<JupyterServersFactory>(EP_NAME)

    // Used by JupyterServers.getServer. If every factory returns null, or none is registered, it
    // throws a RuntimeException that names the parameters.
    fun create(connectionParameters: JupyterConnectionParameters): JupyterServer {
      return EP.extensionList
               .firstNotNullOfOrNull { it.create(connectionParameters) }
             ?: throw RuntimeException("No applicable factory for given connection parameters: $connectionParameters")
    }
  }
}
