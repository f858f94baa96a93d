package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JupyterDSSettingsConfigurableCreatePanelEnabledClosure1x18x2x1x1(
  receiver: Any?,
) : MutablePropertyReference0Impl(
  receiver, JupyterDSSettings::class.java, "askConfirmationCommitWithoutOutputsIfSizeMore",
  "getAskConfirmationCommitWithoutOutputsIfSizeMore()Z", 0
) {
  /**
   * Reads the receiver live each call, so an enabled-state check sees the current value rather
   * than a copy.
   */
  override fun get(): Any? = (receiver as JupyterDSSettings).askConfirmationCommitWithoutOutputsIfSizeMore

  /**
   * A non-Boolean or null value throws ClassCastException, leaving
   * askConfirmationCommitWithoutOutputsIfSizeMore unchanged.
   */
  override fun set(value: Any?) {
    (receiver as JupyterDSSettings).askConfirmationCommitWithoutOutputsIfSizeMore = value as Boolean
  }
}
