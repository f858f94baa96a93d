/*
 * Exposes the askCommitWithoutOutput Boolean of a JupyterDSSettings receiver as a bound mutable
 * property reference. Get returns the receiver's current value boxed as Any.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JupyterDSSettingsConfigurableCreatePanelEnabledClosure1x18x2x1x1(
  receiver: Any?,
) : MutablePropertyReference0Impl(
  receiver, JupyterDSSettings::class.java, "askCommitWithoutOutput",
  "getAskCommitWithoutOutput()Z", 0
) {
  /**
   * Reads the receiver live, so changes made elsewhere show on the next get.
   */
  override fun get(): Any? = (receiver as JupyterDSSettings).askCommitWithoutOutput

  /**
   * A non-Boolean or null value throws ClassCastException, leaving
   * askCommitWithoutOutput unchanged.
   */
  override fun set(value: Any?) {
    (receiver as JupyterDSSettings).askCommitWithoutOutput = value as Boolean
  }
}
