/*
 * Reads and writes cell fields in the v4 notebook JSON layout for the shared cell schema base.
 * Text is kept under "source", the run counter under "execution_count", and an optional top-level
 * "id". Collapse state is kept inside the cell metadata rather than on the cell itself. Setters
 * that return a Boolean report whether the node changed.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v4

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchemaBase
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal object V4JupyterNotebookCellSchema : JupyterNotebookCellSchemaBase() {
  private const val CELL_SOURCE_FIELD_NAME = "source"
  private const val CELL_ID_FIELD_NAME = "id"
  private const val CELL_COLLAPSED_FIELD_NAME = "collapsed"

  override val outputSchema: JupyterOutputSchema = V4JupyterOutputSchema

  override val cellExecutionCountFieldName: String = "execution_count"

  override fun getSource(json: ObjectNode): String {
    return json[CELL_SOURCE_FIELD_NAME]?.let(::retrieveSource) ?: ""
  }

  override fun setSource(json: ObjectNode, value: String): Boolean {
    // The has check makes a missing field get written even when the text is empty, since getSource
    // reports "" for an absent field.
    if (json.has(CELL_SOURCE_FIELD_NAME) && value == getSource(json)) return false

    val source = adaptSource(value)
    json[CELL_SOURCE_FIELD_NAME] = source
    return true
  }

  override fun getCellId(json: ObjectNode) = json[CELL_ID_FIELD_NAME]?.asText()

  override fun setCellId(json: ObjectNode, value: String?) {
    // A null id removes the key instead of storing a JSON null.
    if (value == null) {
      json.remove(CELL_ID_FIELD_NAME)
    } else {
      json.put(CELL_ID_FIELD_NAME, value)
    }
  }

  override fun getCollapsed(json: ObjectNode): Boolean {
    return getCellMetadata(json).getBoolean(CELL_COLLAPSED_FIELD_NAME)
  }

  override fun setCollapsed(json: ObjectNode, value: Boolean): Boolean {
    // The changed-or-not result comes straight from the metadata helper.
    return getCellMetadata(json).setBoolean(CELL_COLLAPSED_FIELD_NAME, value)
  }

  override fun revalidateCell(json: ObjectNode) {
    super.revalidateCell(json)
    when (getCellType(json)) {
      JupyterCellType.CODE,
      JupyterCellType.SQL,
      JupyterCellType.DATA_INPUT,
      JupyterCellType.CHECKBOX,
      JupyterCellType.TEXT_FIELD,
      JupyterCellType.DROPDOWN,
      JupyterCellType.NUMBER_FIELD,
      JupyterCellType.DATA_WRANGLER,
      JupyterCellType.VISUALIZATION -> {
        // Each listed cell type must carry the counter key, so a missing one is added as JSON
        // null. An existing value is kept, whether it is a number or null.
        if (!json.has(cellExecutionCountFieldName)) {
          json.putNull(cellExecutionCountFieldName)
        }
      }
      else -> Unit
    }
  }
}
