/*
 * Exposes JupyterSettings.asciiColoringInErrorOutput as a KMutableProperty0 bound to one receiver,
 * so settings UI can read and write it through a property reference.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Property reference to JupyterSettings.asciiColoringInErrorOutput, with receiver cast to
 * JupyterSettings on every access.
 */
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x13x1(receiver: Any?) :
  MutablePropertyReference0Impl(receiver, JupyterSettings::class.java, "asciiColoringInErrorOutput",
                "getAsciiColoringInErrorOutput()Z", 0) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).asciiColoringInErrorOutput
  }

  /**
   * A null or non-Boolean value fails the cast and throws, and the settings are left unchanged.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).asciiColoringInErrorOutput = value as Boolean
  }
}
