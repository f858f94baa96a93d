/*
 * Holds the settings for a server the IDE launches itself: Python execution mode, extra launch
 * arguments, environment variables and password, each with a default. The companion builds either
 * a fresh config with a random UUID id or the shared DEFAULT with the fixed id "managed".
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.jupyter.JupyterBundle
import java.util.UUID

data class JupyterManagedServerConfig(
  override val id: String,
  override val name: String,
  val pythonExecutionMode: JupyterPythonExecutionMode = JupyterPythonExecutionMode.AUTO,
  val argv: String = DEFAULT_ARGV,
  val environmentVariables: Map<String, String> = emptyMap(),
  val password: String = "",
): JupyterServerConfig {
  companion object {
    const val DEFAULT_ARGV: String = "--no-browser --allow-root"

    val CONNECTION_NAME: String = JupyterBundle.message("jupyter.connection.name.managed")

    fun new(
      name: String = CONNECTION_NAME,
    ): JupyterManagedServerConfig {
      // A UUID string keeps each id from new distinct from other configs and from DEFAULT's
      // "managed" id.
      val r = UUID.randomUUID()
      return JupyterManagedServerConfig(
        id = r.toString(),
        name = name,
      )
    }

    val DEFAULT: JupyterManagedServerConfig = JupyterManagedServerConfig(
      id = "managed",
      name = CONNECTION_NAME,
      argv = DEFAULT_ARGV,
    )
  }
}
