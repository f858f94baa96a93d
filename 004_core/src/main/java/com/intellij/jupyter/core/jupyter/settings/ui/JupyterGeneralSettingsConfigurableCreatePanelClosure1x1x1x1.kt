/*
 * Wraps JupyterSettings.showAddCellPopUp as a property reference bound to one receiver, giving
 * settings UI read and write access to the flag.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * A receiver that is not JupyterSettings fails the cast on each get or set.
 */
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x1x1(receiver: Any?) :
  MutablePropertyReference0Impl(receiver, JupyterSettings::class.java, "showAddCellPopUp", "getShowAddCellPopUp()Z", 0) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).showAddCellPopUp
  }

  override fun set(value: Any?) {
    (receiver as JupyterSettings).showAddCellPopUp = value as Boolean
  }
}
