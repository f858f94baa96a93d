package com.intellij.jupyter.core.jupyter.connections.settings

/**
 * Run configuration connection settings to Jupyter server
 */
data class RunConfigurationManagedServerJupyterModuleConnectionSettings(
  val settingsId: String?,
) : ManagedServerJupyterModuleConnectionSettings
