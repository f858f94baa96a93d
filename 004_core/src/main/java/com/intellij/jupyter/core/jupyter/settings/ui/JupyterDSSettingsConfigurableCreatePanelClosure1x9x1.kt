/*
 * Exposes invertImageOutputsUnderDarkTheme of a JupyterDSSettings receiver as a bound mutable
 * Boolean property reference.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JupyterDSSettingsConfigurableCreatePanelClosure1x9x1(
  receiver: Any?,
) : MutablePropertyReference0Impl(
  receiver, JupyterDSSettings::class.java, "invertImageOutputsUnderDarkTheme",
  "getInvertImageOutputsUnderDarkTheme()Z", 0
) {
  /**
   * The receiver is cast on each call, so a wrong receiver type fails only when the value is read,
   * not at construction.
   */
  override fun get(): Any? = (receiver as JupyterDSSettings).invertImageOutputsUnderDarkTheme

  override fun set(value: Any?) {
    (receiver as JupyterDSSettings).invertImageOutputsUnderDarkTheme = value as Boolean
  }
}
