/*
 * Bound mutable property reference to the Int JupyterSettings.markdownScalePercentage; get returns
 * it boxed.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

@Suppress("UNUSED")
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x2x1x1(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  JupyterSettings::class.java,
  "markdownScalePercentage",
  "getMarkdownScalePercentage()I",
  0
) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).markdownScalePercentage
  }

  /**
   * Any Number is narrowed by toInt, with no range check: 150L stays 150 and 99.5 becomes 99.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).markdownScalePercentage = (value as Number).toInt()
  }
}
