/*
 * Bound mutable property reference to JupyterSettings.showAddCellPopUp: get and set cast the
 * receiver to JupyterSettings and forward to that flag.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

@Suppress("UNUSED")
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x1x2(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  JupyterSettings::class.java,
  "showAddCellPopUp",
  "getShowAddCellPopUp()Z",
  0
) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).showAddCellPopUp
  }

  /**
   * A null value, or one that is not a Boolean, fails the cast and throws.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).showAddCellPopUp = value as Boolean
  }
}
