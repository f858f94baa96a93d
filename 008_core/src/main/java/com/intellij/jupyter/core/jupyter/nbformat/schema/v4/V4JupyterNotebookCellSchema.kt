/*
 * Reads and writes v4 cell fields on a cell's ObjectNode: source, id, the collapsed flag and the
 * execution count. It builds on the shared cell schema base and pairs with the v4 output schema.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v4

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchemaBase
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

object V4JupyterNotebookCellSchema : JupyterNotebookCellSchemaBase() {

  override val outputSchema: JupyterOutputSchema = V4JupyterOutputSchema


  override val cellExecutionCountFieldName: String = "execution_count"

  private val CELL_SOURCE_FIELD_NAME = "source"
  private val CELL_ID_FIELD_NAME = "id"
  private val CELL_COLLAPSED_FIELD_NAME = "collapsed"

  /**
   * A missing source field reads as an empty string.
   */
  override fun getSource(json: ObjectNode): String = json[CELL_SOURCE_FIELD_NAME]?.let { retrieveSource(it) } ?: ""

  /**
   * Returns false without touching the JSON when the field exists and already holds the same text,
   * so callers can tell whether anything changed; otherwise it stores the adapted form and returns
   * true.
   */
  override fun setSource(json: ObjectNode, value: String): Boolean {
    if(json.has(CELL_SOURCE_FIELD_NAME)
      && value == getSource(json)
    ) return false
    val adaptedSource = adaptSource(value)
    json.set<JsonNode>(CELL_SOURCE_FIELD_NAME, adaptedSource)
    return true
  }

  override fun getCellId(json: ObjectNode): String? = json.get(CELL_ID_FIELD_NAME)?.asText()

  override fun setCellId(json: ObjectNode, value: String?) {
    if (value == null)
      json.remove(CELL_ID_FIELD_NAME)
    else
      json.put(CELL_ID_FIELD_NAME, value)
  }


  /**
   * The collapsed flag lives in the cell's metadata object, not on the cell itself.
   */
  override fun getCollapsed(json: ObjectNode): Boolean = getCellMetadata(json).getBoolean(CELL_COLLAPSED_FIELD_NAME)
  override fun setCollapsed(json: ObjectNode, value: Boolean): Boolean = getCellMetadata(json).setBoolean(CELL_COLLAPSED_FIELD_NAME, value)



  override fun revalidateCell(json: ObjectNode) {
    // Base revalidation runs first, and the execution count check below then works on its result.
    super.revalidateCell(json)

    // Code-like cells always carry an execution count field, null when not executed
    val cellType = getCellType(json)
    when(cellType) {
      JupyterCellType.CODE, JupyterCellType.SQL, JupyterCellType.DATA_IMPORT -> {
        // An existing count, null or numeric, is left as it is; only a missing field is added.
        if (!json.has(cellExecutionCountFieldName)) {
          json.putNull(cellExecutionCountFieldName)
        }
      }
      else -> {}
    }
  }
}
