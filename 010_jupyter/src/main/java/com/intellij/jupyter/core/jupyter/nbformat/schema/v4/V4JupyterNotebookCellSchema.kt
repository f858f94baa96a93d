/*
 * Reads and writes the fields of a notebook cell JSON object in the nbformat v4 layout, building
 * on the shared base schema. Source text is stored through adaptSource and read back through
 * retrieveSource, and a missing source reads as an empty string. The id is a top-level field,
 * while the collapsed flag lives in the cell metadata. revalidateCell runs the base checks first,
 * then gives execution-capable cell types an execution_count key.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v4

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchemaBase
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal object V4JupyterNotebookCellSchema : JupyterNotebookCellSchemaBase() {
  override val outputSchema: JupyterOutputSchema = V4JupyterOutputSchema

  override val cellExecutionCountFieldName: String = "execution_count"

  override fun getSource(json: ObjectNode): String {
    return json.get(CELL_SOURCE_FIELD_NAME)?.retrieveSource() ?: ""
  }

  override fun setSource(json: ObjectNode, value: String): Boolean {
    // Returns false without writing only when the key exists and the text matches. A missing key
    // is always written, even for an empty value, because getSource reports a missing source as
    // "".
    if (json.has(CELL_SOURCE_FIELD_NAME) && value == getSource(json)) return false

    json[CELL_SOURCE_FIELD_NAME] = value.adaptSource()
    return true
  }

  override fun getCellId(json: ObjectNode): String? = json.get(CELL_ID_FIELD_NAME)?.asText()

  override fun setCellId(json: ObjectNode, value: String?) {
    // A null id removes the key instead of storing a JSON null.
    if (value == null) {
      json.remove(CELL_ID_FIELD_NAME)
    } else {
      json.put(CELL_ID_FIELD_NAME, value)
    }
  }

  override fun getCollapsed(json: ObjectNode): Boolean = getCellMetadata(json).getBoolean(CELL_COLLAPSED_FIELD_NAME)
  override fun setCollapsed(json: ObjectNode, value: Boolean): Boolean = getCellMetadata(json).setBoolean(CELL_COLLAPSED_FIELD_NAME, value)

  override fun revalidateCell(json: ObjectNode) {
    super.revalidateCell(json)
    when (getCellType(json)) {
      JupyterCellType.CODE,
      JupyterCellType.SQL,
      JupyterCellType.DATA_INPUT,
      JupyterCellType.DATA_WRANGLER -> {
        // Keeps any existing count and adds only a missing key, as explicit null. Other cell types
        // are left untouched.
        if (!json.has(cellExecutionCountFieldName)) {
          json.putNull(cellExecutionCountFieldName)
        }
      }
      else -> {}  // DO NOTHING
    }
  }

  private const val CELL_SOURCE_FIELD_NAME = "source"                      // various JupyterNotebook element settings
  private const val CELL_ID_FIELD_NAME = "id"
  private const val CELL_COLLAPSED_FIELD_NAME = "collapsed"
}
