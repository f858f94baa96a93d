package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JupyterDSSettingsConfigurableCreatePanelClosure1x18x2x2x1(
  receiver: Any?,
) : MutablePropertyReference0Impl(
  receiver, JupyterDSSettings::class.java, "alwaysClearOutput", "getAlwaysClearOutput()Z", 0
) {
  override fun get(): Any? = (receiver as JupyterDSSettings).alwaysClearOutput

  /**
   * The Boolean cast rejects null, so alwaysClearOutput is only ever set to true or
   * false.
   */
  override fun set(value: Any?) {
    (receiver as JupyterDSSettings).alwaysClearOutput = value as Boolean
  }
}
