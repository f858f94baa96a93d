/*
 * Describes a Jupyter server that the plugin starts itself, with its launch arguments, environment
 * variables and password. The companion gives a shared default with the fixed id "managed" and a
 * factory for new instances.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.jupyter.JupyterBundle
import java.util.UUID

data class JupyterManagedServerConfig(
  override val id: String,
  override val name: String,
  val argv: String = DEFAULT_ARGV,
  val environmentVariables: Map<String, String> = mapOf(),
  val password: String = ""
) : JupyterServerConfig {
  companion object {
    val CONNECTION_NAME: String = JupyterBundle.message("jupyter.connection.name.managed")
    val DEFAULT: JupyterManagedServerConfig = JupyterManagedServerConfig("managed", CONNECTION_NAME)
    const val DEFAULT_ARGV = "--no-browser --allow-root"

    /**
     * Each call gets a fresh random UUID as its id, so new configs never clash with DEFAULT or
     * with each other.
     */
    fun new(name: String = CONNECTION_NAME): JupyterManagedServerConfig {
      return JupyterManagedServerConfig(id = UUID.randomUUID().toString(), name = name)
    }
  }
}
