/*
 * Picks a dataframe variable name from a data file's base name, falling back to a default when the
 * implementation's suggestion is not a valid identifier.
 */
package com.intellij.jupyter.core.editor.handlers

import com.intellij.openapi.project.Project

interface DataframeVariableNameSuggester {
  fun suggestVariableName(fileNameWithoutExtension: String): String

  /**
   * Returns whether [name] can be used as a variable name.
   */
  fun isValidIdentifier(name: String, project: Project?): Boolean

  /**
   * createDataframeName returns this fallback without checking it.
   */
  val defaultVariableName: String get() = "df"

  fun createDataframeName(project: Project?, fileNameWithoutExtension: String): String {
    val name = suggestVariableName(fileNameWithoutExtension)
    return if (isValidIdentifier(name, project)) name else defaultVariableName
  }
}
