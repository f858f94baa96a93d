package com.intellij.jupyter.core.editor.settings

import com.intellij.jupyter.core.jupyter.JupyterBundle

import org.jetbrains.annotations.Nls

/**
 * Which headings the structure view numbers: all of them, or only those of markdown cells.
 * toString returns the localized label, like JupyterStructureShowPythonCellsMode.
 */
enum class JupyterStructureShowHeadingNumbersMode(@Nls private val value: String) {
  /**
   * Labels are read once, when the enum is loaded, and keep that moment's language.
   */
  ALL(JupyterBundle.message("settings.show.heading.numbers.all")),
  MARKDOWN_ONLY(JupyterBundle.message("settings.show.heading.numbers.markdown.only"));

  override fun toString(): String {
    return value
  }
}
