/*
 * Holds the settings for a Jupyter server that the IDE starts itself: an id, a display name,
 * command-line arguments, environment variables and a password. It also provides one shared
 * default entry and a factory for new entries.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.jupyter.JupyterBundle
import java.util.UUID

data class JupyterManagedServerConfig(
  override val id: String,
  override val name: String,
  val argv: String = DEFAULT_ARGV,
  val environmentVariables: Map<String, String> = emptyMap(),
  val password: String = ""
) : JupyterServerConfig {

  companion object {
    const val DEFAULT_ARGV = "--no-browser --allow-root"
    val CONNECTION_NAME: String = JupyterBundle.message("jupyter.connection.name.managed")

    /**
     * The default entry uses the fixed id "managed", no environment variables and the default
     * password value.
     */
    val DEFAULT = JupyterManagedServerConfig(
      "managed",
      CONNECTION_NAME,
      DEFAULT_ARGV
    )

    /**
     * Each call gets a random UUID as its id, so two configs made with the same name still get
     * separate keys in the stored maps.
     */
    fun new(name: String = CONNECTION_NAME): JupyterManagedServerConfig = JupyterManagedServerConfig(
      UUID.randomUUID().toString(),
      name
    )
  }
}
