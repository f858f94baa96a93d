/*
 * Bound mutable property reference to JupyterSettings.showPythonCellsInStructure; each access
 * casts the receiver held since construction.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

@Suppress("UNUSED")
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x6x1(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  JupyterSettings::class.java,
  "showPythonCellsInStructure",
  "getShowPythonCellsInStructure()Z",
  0
) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).showPythonCellsInStructure
  }

  /**
   * Writes the flag directly; a null value or one of another type fails the cast and throws.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).showPythonCellsInStructure = value as Boolean
  }
}
