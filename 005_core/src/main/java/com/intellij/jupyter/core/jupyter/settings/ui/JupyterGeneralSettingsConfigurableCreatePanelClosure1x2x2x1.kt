/*
 * Bound mutable property reference to JupyterSettings.autoRunMarkdownCellOnFocusLeave, reading and
 * writing that Boolean on the receiver given at construction.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

@Suppress("UNUSED")
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x2x2x1(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  JupyterSettings::class.java,
  "autoRunMarkdownCellOnFocusLeave",
  "getAutoRunMarkdownCellOnFocusLeave()Z",
  0
) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).autoRunMarkdownCellOnFocusLeave
  }

  /**
   * The cast to Boolean rejects null and other types by throwing, so the setting is left
   * unchanged.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).autoRunMarkdownCellOnFocusLeave = value as Boolean
  }
}
