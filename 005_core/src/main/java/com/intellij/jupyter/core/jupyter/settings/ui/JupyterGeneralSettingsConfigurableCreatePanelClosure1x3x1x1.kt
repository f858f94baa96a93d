/*
 * Bound mutable property reference to JupyterSettings.autoShowVariablesToolWindowOnExecution; get
 * and set each cast the receiver before touching the flag.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

@Suppress("UNUSED")
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x3x1x1(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  JupyterSettings::class.java,
  "autoShowVariablesToolWindowOnExecution",
  "getAutoShowVariablesToolWindowOnExecution()Z",
  0
) {
  /**
   * Fails with a cast exception when the receiver is not a JupyterSettings instance.
   */
  override fun get(): Any? {
    return (receiver as JupyterSettings).autoShowVariablesToolWindowOnExecution
  }

  /**
   * Only a Boolean value is accepted; null or any other type throws.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).autoShowVariablesToolWindowOnExecution = value as Boolean
  }
}
