/*
 * Exposes the outputMaxHeightInEditorLines Int of a NotebookSettings receiver as a bound mutable
 * property reference. Reads and writes go straight to the receiver.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.notebooks.visualization.settings.NotebookSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JupyterDSSettingsConfigurableCreatePanelClosure1x17x1(
  receiver: Any?,
) : MutablePropertyReference0Impl(
  receiver, NotebookSettings::class.java, "outputMaxHeightInEditorLines", "getOutputMaxHeightInEditorLines()I", 0
) {
  override fun get(): Any? = (receiver as NotebookSettings).outputMaxHeightInEditorLines

  /**
   * Any Number is accepted and narrowed with toInt, so 12.9 stores 12.
   */
  override fun set(value: Any?) {
    (receiver as NotebookSettings).outputMaxHeightInEditorLines = (value as Number).toInt()
  }
}
