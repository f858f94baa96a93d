/*
 * Wraps JupyterSettings.showPythonCellsInStructure as a mutable property reference with a fixed
 * receiver, letting UI bindings read and write this Boolean setting.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x5x1(receiver: Any?) :
  MutablePropertyReference0Impl(receiver, JupyterSettings::class.java, "showPythonCellsInStructure", "getShowPythonCellsInStructure()Z", 0) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).showPythonCellsInStructure
  }

  /**
   * The value must be a non-null Boolean, otherwise the cast throws before any write.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).showPythonCellsInStructure = value as Boolean
  }
}
