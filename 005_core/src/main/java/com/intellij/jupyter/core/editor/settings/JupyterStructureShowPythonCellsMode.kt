/*
 * Defines the two modes for which Python cells the structure view shows; toString returns each
 * constant's localized bundle label rather than the constant name.
 */
package com.intellij.jupyter.core.editor.settings

import com.intellij.jupyter.core.jupyter.JupyterBundle

import org.jetbrains.annotations.Nls

enum class JupyterStructureShowPythonCellsMode(@Nls private val value: String) {
  ALL(JupyterBundle.message("settings.show.python.cells.all.code.cells")),
  STARTS_WITH_COMMENT(JupyterBundle.message("settings.show.python.cells.start.with.comments.cells"));

  override fun toString(): String {
    return value
  }
}
