/*
 * Lets extensions build servers for the connection parameters they support, and provides a helper
 * that picks the first result.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterServersFactory {
  fun create(connectionParameters: JupyterConnectionParameters): JupyterServer?

  companion object {
    val EP_NAME: ExtensionPointName<JupyterServersFactory> = ExtensionPointName.create("com.intellij.jupyter.core.jupyter.connections.execution.core.jupyterServersFactory")

    fun create(connectionParameters: JupyterConnectionParameters): JupyterServer {
      // Extensions are asked in registration order and the first non-null server wins; if every
      // factory returns null, a RuntimeException names the parameters.
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.create(connectionParameters) }
             ?: throw RuntimeException("No applicable factory for given connection parameters: $connectionParameters")
    }
  }
}
