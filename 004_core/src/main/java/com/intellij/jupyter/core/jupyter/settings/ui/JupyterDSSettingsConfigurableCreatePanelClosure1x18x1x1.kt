/*
 * Exposes commitWithoutOutputClearNotebooksOutputs of a JupyterDSSettings receiver as a bound
 * mutable Boolean property reference, forwarding each set to the receiver's setter.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JupyterDSSettingsConfigurableCreatePanelClosure1x18x1x1(
  receiver: Any?,
) : MutablePropertyReference0Impl(
  receiver, JupyterDSSettings::class.java, "commitWithoutOutputClearNotebooksOutputs", "getCommitWithoutOutputClearNotebooksOutputs()Z", 0
) {
  /**
   * Reads commitWithoutOutputClearNotebooksOutputs live from the receiver; a receiver of another type throws
   * ClassCastException.
   */
  override fun get(): Any? = (receiver as JupyterDSSettings).commitWithoutOutputClearNotebooksOutputs

  /**
   * Anything but a non-null Boolean throws ClassCastException before the setter runs, so the
   * property keeps its old value.
   */
  override fun set(value: Any?) {
    (receiver as JupyterDSSettings).commitWithoutOutputClearNotebooksOutputs = value as Boolean
  }
}
