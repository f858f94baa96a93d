/*
 * Settings for a server reached directly by URI, turned into direct-location connection parameters
 * that carry the auth handler.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandler
import java.net.URI

data class ConfiguredServerJupyterModuleConnectionSettings(
  val uri: URI,
  val authHandler: JupyterAuthHandler,
  val isLocal: Boolean = false
) : JupyterModuleConnectionSettings {
  /**
   * Builds a new parameters object on every call from the URI and auth handler.
   */
  fun toConnectionParameters(): JupyterConnectionParameters =
    JupyterConnectionParameters(JupyterConnectionParameters.Location.Direct(uri), authHandler = authHandler)

  /**
   * Returns the same kind of value as toConnectionParameters, also built anew on each call with
   * nothing cached.
   */
  fun getOrCreateConnectionParameters(): JupyterConnectionParameters =
    JupyterConnectionParameters(JupyterConnectionParameters.Location.Direct(uri), authHandler = authHandler)
}
