/*
 * Exposes the showVariablesToolWindow Boolean of a JupyterDSSettings receiver as a bound mutable
 * property reference. Each get and set reads or writes the receiver directly.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JupyterDSSettingsConfigurableCreatePanelClosure1x8x1(
  receiver: Any?,
) : MutablePropertyReference0Impl(
  receiver, JupyterDSSettings::class.java, "showVariablesToolWindow",
  "getShowVariablesToolWindow()Z", 0
) {
  override fun get(): Any? = (receiver as JupyterDSSettings).showVariablesToolWindow

  /**
   * A null or non-Boolean value throws ClassCastException.
   */
  override fun set(value: Any?) {
    (receiver as JupyterDSSettings).showVariablesToolWindow = value as Boolean
  }
}
