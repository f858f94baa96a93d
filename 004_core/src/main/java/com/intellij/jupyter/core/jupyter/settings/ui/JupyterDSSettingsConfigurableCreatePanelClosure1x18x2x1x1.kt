/*
 * Exposes the askCommitWithoutOutputValue Int of a JupyterDSSettings receiver as a bound mutable
 * property reference that reads and writes the receiver directly.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JupyterDSSettingsConfigurableCreatePanelClosure1x18x2x1x1(
  receiver: Any?,
) : MutablePropertyReference0Impl(
  receiver, JupyterDSSettings::class.java, "askCommitWithoutOutputValue",
  "getAskCommitWithoutOutputValue()I", 0
) {
  override fun get(): Any? = (receiver as JupyterDSSettings).askCommitWithoutOutputValue

  /**
   * Any Number works here, and toInt narrows it, so 1.8 stores 1.
   */
  override fun set(value: Any?) {
    (receiver as JupyterDSSettings).askCommitWithoutOutputValue = (value as Number).toInt()
  }
}
