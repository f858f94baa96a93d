/*
 * Bound mutable property reference to JupyterSettings.showHeadingNumbersInStructure, forwarding
 * get and set to that Boolean flag on the receiver.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

@Suppress("UNUSED")
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x5x1(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  JupyterSettings::class.java,
  "showHeadingNumbersInStructure",
  "getShowHeadingNumbersInStructure()Z",
  0
) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).showHeadingNumbersInStructure
  }

  /**
   * The value must be a non-null Boolean, or the cast throws before anything is written.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).showHeadingNumbersInStructure = value as Boolean
  }
}
