/*
 * Keeps per-module Jupyter connection settings in step with the project SDK table. Both SDK events
 * go through alterSettings, which walks every module and hands only extended managed-server
 * settings to a handler. It then saves whatever non-null copy the handler returns. A removed SDK
 * clears the stored name, and a rename replaces the old name with the new one.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ExtendedManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.LegacyManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.RunConfigurationManagedServerJupyterModuleConnectionSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk

/**
 * Need to catch situation where Python SDK for managed Jupyter server is deleted or renamed,
 * because we store SDK name and jupyter module connection settings
 */
class ManagedServerSdkRenameListener(private val project: Project) : ProjectJdkTable.Listener {
  override fun jdkRemoved(jdk: Sdk) = alterSettings { settings ->
    if (settings.sdkName == jdk.name) {
      // A match is replaced by an empty sdkName. Settings that name another SDK return null and
      // stay untouched.
      settings.copy(sdkName = "")
    }
    else null
  }

  override fun jdkNameChanged(jdk: Sdk, previousName: String) {
    alterSettings { settings ->
      if (settings.sdkName == previousName) {
        settings.copy(sdkName = jdk.name)
      }
      else null
    }
  }

  private fun alterSettings(handler: (ExtendedManagedServerJupyterModuleConnectionSettings) -> ExtendedManagedServerJupyterModuleConnectionSettings?) {
    val settings = JupyterConnectionParametersSettings.getInstance(project)
    for (module in project.modules) {
      // Because the when is an expression with no else branch, it must cover every settings
      // subtype. Every listed type except the extended managed one maps to null and is left as it
      // is.
      val current = when(val moduleSettings = settings.getSpecifiedConnectionParametersForModule(module)) {
        is ExtendedManagedServerJupyterModuleConnectionSettings -> handler(moduleSettings)
        is ConfiguredServerJupyterModuleConnectionSettings,
        is LegacyManagedServerJupyterModuleConnectionSettings,
        is RunConfigurationManagedServerJupyterModuleConnectionSettings,
        null -> null
      }
      // Only changed settings are written back, so modules the event doesn't affect see no write.
      if (current != null) {
        settings.setConnectionParametersForModule(module, current)
      }
    }
  }
}
