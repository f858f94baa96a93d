package com.intellij.jupyter.core.jupyter.connections.settings.listeners

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig

/**
 * Hears only configured (remote) servers: adding, updating or removing one comes as a single change
 * from its old config to its new one, null standing for none.
 */
interface JupyterRemoteServersSettingsListener : JupyterConnectionSettingsListener {
  fun remoteChanged(old: JupyterConfiguredServerConfig?, config: JupyterConfiguredServerConfig?)

  override fun connectionAdded(config: JupyterServerConfig) {
    // Other server kinds are ignored.
    if (config is JupyterConfiguredServerConfig) remoteChanged(null, config)
  }

  override fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {
    // A server that turns from local to configured, or back, arrives as an add or a remove, with
    // the other side null.
    if (old is JupyterConfiguredServerConfig || new is JupyterConfiguredServerConfig) {
      remoteChanged(old as? JupyterConfiguredServerConfig, new as? JupyterConfiguredServerConfig)
    }
  }

  override fun connectionRemoved(config: JupyterServerConfig) {
    if (config is JupyterConfiguredServerConfig) remoteChanged(config, null)
  }
}
