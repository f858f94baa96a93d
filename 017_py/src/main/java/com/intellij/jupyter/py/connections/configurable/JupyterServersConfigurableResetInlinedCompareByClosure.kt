package com.intellij.jupyter.py.connections.configurable

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig

/**
 * Orders server configs by kind for the settings list: managed servers before configured ones.
 */
internal class JupyterServersConfigurableResetInlinedCompareByClosure<T : JupyterServerConfig> : Comparator<T> {
  /**
   * false sorts before true, so managed configs come first. Example: compare(managed, configured)
   * is compareValues(false, true), which is -1. Configs of the same kind give 0.
   */
  override fun compare(a: T, b: T): Int = compareValues(a !is JupyterManagedServerConfig, b !is JupyterManagedServerConfig)
}
