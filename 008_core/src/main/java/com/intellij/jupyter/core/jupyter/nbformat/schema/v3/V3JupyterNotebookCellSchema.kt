/*
 * Adapts the shared cell schema to v3 cells. Code cells keep source under "input" and other cells
 * under "source", and execution counts under "prompt_number". Cell ids are not stored, the
 * collapsed field is present only when true, and revalidation adds a default language to code
 * cells.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v3

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchemaBase
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

object V3JupyterNotebookCellSchema : JupyterNotebookCellSchemaBase() {
  override val outputSchema: JupyterOutputSchema = V3JupyterOutputSchema

  override val cellExecutionCountFieldName: String = "prompt_number"

  override fun getSource(json: ObjectNode): String {
    // A missing source field reads as an empty string.
    return json.get(json.getSourceFieldName())?.let { retrieveSource(it) } ?: ""
  }

  override fun setSource(json: ObjectNode, value: String): Boolean {
    // Returns false and writes nothing only when the field exists and already holds the same text;
    // otherwise it writes the adapted form and returns true.
    if (json.has(json.getSourceFieldName()) && value == getSource(json)) return false
    val adaptedSource = adaptSource(value)
    json.set<JsonNode>(json.getSourceFieldName(), adaptedSource)
    return true
  }

  /**
   * The field name depends on the cell type, so the type must be set before source is read or
   * written.
   */
  private fun ObjectNode.getSourceFieldName(): String = when (getCellType(this)) {
    JupyterCellType.CODE -> "input"
    else -> "source"
  }

  /**
   * v3 cells carry no id, so this always returns null and setCellId discards its value.
   */
  override fun getCellId(json: ObjectNode): String? {
    return null
  }

  override fun setCellId(json: ObjectNode, value: String?) {
    // Do nothing
  }

  private const val CELL_COLLAPSED_FIELD_NAME = "collapsed"

  override fun getCollapsed(json: ObjectNode): Boolean {
    return json.get(CELL_COLLAPSED_FIELD_NAME)?.asBoolean() ?: false
  }

  /**
   * Returns whether the state changed; false is stored by removing the field, which getCollapsed
   * reads back as false.
   */
  override fun setCollapsed(json: ObjectNode, value: Boolean): Boolean {
    val changed = getCollapsed(json) != value
    if (changed) {
      when (value) {
        true -> json.put(CELL_COLLAPSED_FIELD_NAME, true)
        false -> json.remove(CELL_COLLAPSED_FIELD_NAME)
      }
    }
    return changed
  }

  override fun revalidateCell(json: ObjectNode) {
    super.revalidateCell(json)
    // Runs after the base revalidation and fills "language" only when it is absent, so an existing
    // value is kept.
    if (getCellType(json) == JupyterCellType.CODE && !json.has("language")) {
      json.put("language", "Python")
    }
  }
}
