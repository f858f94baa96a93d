package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Property reference to JupyterSettings.allowASCIIColoringInErrorOutputs, with receiver cast to
 * JupyterSettings on every access.
 */
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x13x1(receiver: Any?) :
  MutablePropertyReference0Impl(receiver, JupyterSettings::class.java, "allowASCIIColoringInErrorOutputs",
                "getAllowASCIIColoringInErrorOutputs()Z", 0) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).allowASCIIColoringInErrorOutputs
  }

  override fun set(value: Any?) {
    (receiver as JupyterSettings).allowASCIIColoringInErrorOutputs = value as Boolean
  }
}
