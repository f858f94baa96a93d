/*
 * Bound mutable property reference to JupyterSettings.showExecutionTimeOnExecutionLabel. Its
 * descriptor ends in Z, for boolean, which agrees with the cast in set.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

@Suppress("UNUSED")
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x4x2x2(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  JupyterSettings::class.java,
  "showExecutionTimeOnExecutionLabel",
  "getShowExecutionTimeOnExecutionLabel()Z",
  0
) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).showExecutionTimeOnExecutionLabel
  }

  /**
   * A value that is null or not a Boolean fails the cast and throws before the write.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).showExecutionTimeOnExecutionLabel = value as Boolean
  }
}
