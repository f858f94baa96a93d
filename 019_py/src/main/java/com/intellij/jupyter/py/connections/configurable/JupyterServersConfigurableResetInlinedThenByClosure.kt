/*
 * Breaks ties left by the wrapped comparator by comparing server names, so every compared element
 * must be a JupyterServerConfig or the cast throws.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig

import kotlin.comparisons.compareValues

// Orders by the given comparator first, then by server name.
class JupyterServersConfigurableResetInlinedThenByClosure<T>(
  private val thisThenBy: Comparator<T>
) : Comparator<T> {

  override fun compare(a: T, b: T): Int {
    val previousCompare = thisThenBy.compare(a, b)
    // Kotlin's compareValues puts a null name before any non-null one.
    return if (previousCompare != 0) previousCompare
    else compareValues((a as JupyterServerConfig).name, (b as JupyterServerConfig).name)
  }
}
