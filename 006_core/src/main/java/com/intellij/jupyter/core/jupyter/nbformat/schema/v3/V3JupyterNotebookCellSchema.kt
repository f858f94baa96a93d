/*
 * Reads and writes cell fields in the v3 notebook JSON layout for the shared cell schema base:
 * code cells keep their text under "input", the run counter sits under "prompt_number", and
 * collapse state is a top-level flag. Setters return whether they changed the node. Cell ids are
 * not stored here, so reads give null and writes are ignored.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v3

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchemaBase
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal object V3JupyterNotebookCellSchema : JupyterNotebookCellSchemaBase() {
  private const val CELL_COLLAPSED_FIELD_NAME = "collapsed"

  override val outputSchema: JupyterOutputSchema = V3JupyterOutputSchema

  override val cellExecutionCountFieldName = "prompt_number"

  override fun getSource(json: ObjectNode): String {
    return json[getSourceFieldName(json)]?.let(::retrieveSource) ?: ""
  }

  override fun setSource(json: ObjectNode, value: String): Boolean {
    // A missing field is written even when the text is empty, because getSource would report ""
    // and hide that the field is absent.
    if (json.has(getSourceFieldName(json)) && value == getSource(json)) return false

    val source = adaptSource(value)
    json[getSourceFieldName(json)] = source
    return true
  }

  // Code cells keep their text under "input", all other cells under "source"
  private fun getSourceFieldName(json: ObjectNode) =
    if (getCellType(json) == JupyterCellType.CODE) "input" else "source"

  override fun getCellId(json: ObjectNode): String? {
    return null
  }

  override fun setCellId(json: ObjectNode, value: String?) {}

  override fun getCollapsed(json: ObjectNode): Boolean {
    return json[CELL_COLLAPSED_FIELD_NAME]?.asBoolean() ?: false
  }

  override fun setCollapsed(json: ObjectNode, value: Boolean): Boolean {
    if (getCollapsed(json) == value) return false

    // Only true is stored; false removes the key, which getCollapsed reads back as false.
    if (value) {
      json.put(CELL_COLLAPSED_FIELD_NAME, true)
    }
    else {
      json.remove(CELL_COLLAPSED_FIELD_NAME)
    }
    return true
  }

  override fun revalidateCell(json: ObjectNode) {
    super.revalidateCell(json)
    if (getCellType(json) == JupyterCellType.CODE) {
      if (!json.has("language")) {
        // This default is added only when the key is absent, after the base revalidation has run.
        json.put("language", "Python")
      }
    }
  }
}
