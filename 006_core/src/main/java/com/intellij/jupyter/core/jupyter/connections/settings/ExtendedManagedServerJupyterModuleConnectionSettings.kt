/*
 * Managed-server settings holding command arguments, environment variables and an SDK name, each
 * with a default.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

data class ExtendedManagedServerJupyterModuleConnectionSettings(
  val argv: String = DEFAULT_ARGV,
  val environmentVariables: Map<String, String> = emptyMap(),
  val sdkName: String = ""
) : ClassicManagedServerJupyterModuleConnectionSettings {
  companion object {
    /**
     * Used when no argv is supplied.
     */
    const val DEFAULT_ARGV = "notebook --no-browser"
  }
}
