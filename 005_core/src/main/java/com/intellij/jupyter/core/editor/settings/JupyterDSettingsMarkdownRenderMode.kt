/*
 * Lists the markdown rendering back ends, keyed by their stored string; getByValue maps unknown or
 * null strings to SWING.
 */
package com.intellij.jupyter.core.editor.settings

enum class JupyterDSettingsMarkdownRenderMode(val value: String) {
  SWING("swing"),
  NOTEBOOK_CEF("notebook_cef");

  companion object {
    internal fun getByValue(value: String?): JupyterDSettingsMarkdownRenderMode =
      entries.find { it.value == value } ?: SWING
  }
}
