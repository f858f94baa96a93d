package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.notebooks.visualization.settings.NotebookSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

@Suppress("UNUSED")
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x1x4x1(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  NotebookSettings::class.java,
  "outputMaxHeightInEditorLines",
  "getOutputMaxHeightInEditorLines()I",
  0
) {
  override fun get(): Any? {
    return (receiver as NotebookSettings).outputMaxHeightInEditorLines
  }

  /**
   * Any Number is accepted and narrowed by toInt, so 12.9 becomes 12 and 4294967296L wraps to 0.
   */
  override fun set(value: Any?) {
    (receiver as NotebookSettings).outputMaxHeightInEditorLines = (value as Number).toInt()
  }
}
