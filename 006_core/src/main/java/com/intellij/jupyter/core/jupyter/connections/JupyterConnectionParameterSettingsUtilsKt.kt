/*
 * Looks up server connection settings for an authority across all open projects.
 */
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.openapi.project.ProjectManager

/**
 * Returns the first open project's non-null settings; firstNotNullOf throws NoSuchElementException
 * when no open project has any.
 */
fun getAnyConnectionSettingsForAuthority(authority: String): ConfiguredServerJupyterModuleConnectionSettings {
  return ProjectManager.getInstance().openProjects
    .firstNotNullOf { JupyterConnectionParametersSettings.getInstance(it).getConnectionSettingsForAuthority(authority) }
}
