/*
 * Holds the properties a new cell is made from and builds a cell over a JSON object the caller
 * supplies.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.lang.Language
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

interface JupyterCellBuilder {

  var cellType: JupyterCellType
  var language: Language?
  var executionCount: Int?
  var collapsed: Boolean
  var source: String
  var id: String?

  fun isCompatible(notebookSchema: JupyterNotebookSchema): Boolean

  fun build(json: ObjectNode): JupyterCell
}
