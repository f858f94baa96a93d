/*
 * Reads, writes, defaults and validates one string setting of a data-input cell.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.openapi.project.Project

interface JupyterDataInputCellProperty {
  fun get(): String?
  fun set(value: String)
  fun default(): String
  fun isValid(value: String, project: Project?): Boolean
}
