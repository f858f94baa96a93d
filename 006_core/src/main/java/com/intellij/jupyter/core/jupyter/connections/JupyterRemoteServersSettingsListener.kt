/*
 * Callback for a change to remote server settings, receiving the maps keyed by string from before
 * and after the change.
 */
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings

interface JupyterRemoteServersSettingsListener {
  fun changed(oldSettings: Map<String, ConfiguredServerJupyterModuleConnectionSettings>,
              newSettings: Map<String, ConfiguredServerJupyterModuleConnectionSettings>)
}
