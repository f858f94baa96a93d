/*
 * Modes for showing cell execution time. Each mode carries a localized label from JupyterBundle,
 * which toString returns for display in the UI.
 */
package com.intellij.jupyter.core.editor.settings

import com.intellij.jupyter.core.jupyter.JupyterBundle
import org.jetbrains.annotations.Nls

enum class JupyterShowExecutionTimeMode(@Nls val value: String) {
  EXACT(JupyterBundle.message("settings.execution.time.mode.detailed")),
  COMPACT(JupyterBundle.message("settings.execution.time.mode.compact")),
  HIDDEN(JupyterBundle.message("settings.execution.time.mode.hidden"));

  override fun toString(): String = value
}
