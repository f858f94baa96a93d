package com.intellij.jupyter.core.jupyter.connections.settings.listeners

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import java.util.EventListener

/**
 * All methods have empty defaults, so a listener overrides only the events it cares about.
 */
interface JupyterConnectionSettingsListener : EventListener {
  /**
   * Fired when a new connection has been added.
   */
  fun connectionAdded(config: JupyterServerConfig) {}

  /**
   * Fired when a connection has been updated.
   */
  fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {}

  /**
   * Fired when a connection has been deleted.
   */
  fun connectionRemoved(config: JupyterServerConfig) {}
}
