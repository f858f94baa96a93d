/*
 * Exposes a cell's data-input file path as an editable string property. set copies the existing or
 * default metadata with only presentableFilePath changed, and get returns null when the cell has
 * no metadata.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.project.Project

class JupyterDataInputFileName(private val cell: JupyterCell) : JupyterDataInputCellProperty {

  override fun set(value: String) {
    cell.dataInputMetadata = cell.importFileMetadataOrDefault.copy(presentableFilePath = value)
  }

  override fun get(): String? {
    return cell.dataInputMetadata?.presentableFilePath
  }

  override fun default(): String = ""

  override fun isValid(name: String, project: Project?): Boolean {
    return true
  }
}
