/*
 * Bound mutable property reference to JupyterSettings.invertImageOutputsUnderDarkTheme, reading
 * and writing that flag on the receiver given at construction.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

@Suppress("UNUSED")
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x3x1(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  JupyterSettings::class.java,
  "invertImageOutputsUnderDarkTheme",
  "getInvertImageOutputsUnderDarkTheme()Z",
  0
) {
  /**
   * Fails with a cast exception if the receiver is not a JupyterSettings instance.
   */
  override fun get(): Any? {
    return (receiver as JupyterSettings).invertImageOutputsUnderDarkTheme
  }

  /**
   * Accepts only a Boolean; anything else, null included, throws.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).invertImageOutputsUnderDarkTheme = value as Boolean
  }
}
