package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JupyterDSSettingsConfigurableCreatePanelClosure1x16x2(
  receiver: Any?,
) : MutablePropertyReference0Impl(
  receiver, JupyterDSSettings::class.java, "showTimestampOnExecution",
  "getShowTimestampOnExecution()Z", 0
) {
  /**
   * Reads showTimestampOnExecution from the receiver each call; a receiver of another
   * type throws ClassCastException instead of returning a default.
   */
  override fun get(): Any? = (receiver as JupyterDSSettings).showTimestampOnExecution

  /**
   * Only a Boolean is accepted here; null or any other type throws before the setting changes.
   */
  override fun set(value: Any?) {
    (receiver as JupyterDSSettings).showTimestampOnExecution = value as Boolean
  }
}
