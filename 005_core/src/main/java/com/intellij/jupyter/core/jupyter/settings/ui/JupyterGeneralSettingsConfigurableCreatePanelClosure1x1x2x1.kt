/*
 * Bound mutable property reference to JupyterSettings.showRunConfigurationActionsGroup. The
 * descriptor ends in Z, the JVM code for boolean, which matches the Boolean cast in set.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

@Suppress("UNUSED")
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x2x1(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  JupyterSettings::class.java,
  "showRunConfigurationActionsGroup",
  "getShowRunConfigurationActionsGroup()Z",
  0
) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).showRunConfigurationActionsGroup
  }

  /**
   * The receiver and the value are both cast, so a wrong settings object or a null value throws.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).showRunConfigurationActionsGroup = value as Boolean
  }
}
