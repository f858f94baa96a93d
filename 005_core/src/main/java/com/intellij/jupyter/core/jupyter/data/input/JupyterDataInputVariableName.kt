/*
 * Keeps the name of the variable that a data-input cell assigns its data to. The name lives in
 * whichever of the cell's file or table metadata is present, and reads prefer the file metadata.
 * Candidates are checked as identifiers of the notebook's language, and the shared generator
 * proposes names that start with the same prefix.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.lang.Language
import com.intellij.openapi.project.Project

internal class JupyterDataInputVariableName(
  private val cell: JupyterCell,
  private val language: Language
) : JupyterDataInputCellProperty {

  /**
   * Writes only to metadata that already exists: a cell with neither kind keeps no name, and a
   * cell with both kinds gets the value in both.
   */
  override fun set(value: String) {
    cell.dataInputMetadata?.let { cell.dataInputMetadata = cell.importFileMetadataOrDefault.copy(variableName = value) }
    cell.dataInputTableMetadata?.let { cell.dataInputTableMetadata = cell.importTableMetadataOrDefault.copy(variableName = value) }
  }

  override fun get() = cell.dataInputMetadata?.variableName ?: cell.dataInputTableMetadata?.variableName

  override fun default() = "df_"

  override fun isValid(name: String, project: Project?) = JupyterDataInputUtil.isValidIdentifier(name, project, language)

  companion object {
    val nameGenerator = JupyterDataInputUniqueNameGenerator("df_") { cell ->
      cell.dataInputMetadata?.variableName ?: cell.dataInputTableMetadata?.variableName
    }
  }
}
