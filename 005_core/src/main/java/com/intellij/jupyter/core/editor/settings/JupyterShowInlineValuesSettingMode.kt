/*
 * Defines the two modes for showing inline values in the editor; toString returns each constant's
 * localized bundle message, so anything rendering a constant as text shows that label instead of
 * its name.
 */
package com.intellij.jupyter.core.editor.settings

import com.intellij.jupyter.core.jupyter.JupyterBundle

import org.jetbrains.annotations.Nls

enum class JupyterShowInlineValuesSettingMode(@Nls private val value: String) {
  CURRENT_LINE(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.current.line")),
  ENTIRE_NOTEBOOK(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.entire.notebook"));

  override fun toString(): String {
    return value
  }
}
