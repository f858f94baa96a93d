/*
 * Wraps the showAddCellPopUp Boolean of a JupyterDSSettings receiver as a bound mutable property
 * reference. Each get and set forwards straight to that receiver's property, with no cached copy.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JupyterDSSettingsConfigurableCreatePanelClosure1x12x2(
  receiver: Any?,
) : MutablePropertyReference0Impl(
  receiver, JupyterDSSettings::class.java, "showAddCellPopUp", "getShowAddCellPopUp()Z", 0
) {
  override fun get(): Any? = (receiver as JupyterDSSettings).showAddCellPopUp

  override fun set(value: Any?) {
    (receiver as JupyterDSSettings).showAddCellPopUp = value as Boolean
  }
}
