/*
 * Modes for the scope of inline values. Each mode carries a localized label from JupyterBundle,
 * which toString returns for display in the UI.
 */
package com.intellij.jupyter.core.editor.settings

import com.intellij.jupyter.core.jupyter.JupyterBundle
import org.jetbrains.annotations.Nls

enum class JupyterShowInlineValuesSettingMode(@Nls val value: String) {
  CURRENT_LINE(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.current.line")),
  ENTIRE_NOTEBOOK(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.entire.notebook"));

  override fun toString(): String = value
}
