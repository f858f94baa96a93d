/*
 * Reads and writes the fields of a single notebook cell's JSON object in the version 4 layout.
 * Each call acts directly on the given node. The Boolean setters report whether the node was
 * changed. revalidateCell first runs the base checks, then makes sure that cell types that can
 * execute carry an execution count key.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v4

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchemaBase
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal object V4JupyterNotebookCellSchema : JupyterNotebookCellSchemaBase() {

  override val outputSchema: JupyterOutputSchema = V4JupyterOutputSchema
  override val cellExecutionCountFieldName = "execution_count"

  private const val CELL_SOURCE_FIELD_NAME = "source"
  private const val CELL_ID_FIELD_NAME = "id"
  private const val CELL_COLLAPSED_FIELD_NAME = "collapsed"

  /**
   * A missing source field reads as an empty string.
   */
  override fun getSource(json: ObjectNode): String {
    return json[CELL_SOURCE_FIELD_NAME]?.let { retrieveSource(it) } ?: ""
  }

  override fun setSource(json: ObjectNode, value: String): Boolean {
    // Skips the write and returns false when the stored text already equals value. A cell with no
    // source field is always written, even when value is empty.
    if (json.has(CELL_SOURCE_FIELD_NAME) && value == getSource(json)) return false

    // The node stores whatever adaptSource produces, not the raw string.
    val adaptedSource = value.adaptSource()
    json[CELL_SOURCE_FIELD_NAME] = adaptedSource
    return true
  }

  override fun getCellId(json: ObjectNode): String? = json[CELL_ID_FIELD_NAME]?.asText()

  override fun setCellId(json: ObjectNode, value: String?) {
    // A null id removes the key instead of storing a JSON null.
    if (value == null) json.remove(CELL_ID_FIELD_NAME)
    else json.put(CELL_ID_FIELD_NAME, value)
  }

  /**
   * The collapsed flag is kept inside the cell metadata, not at the top level of the cell.
   */
  override fun getCollapsed(json: ObjectNode): Boolean = getCellMetadata(json).getBoolean(CELL_COLLAPSED_FIELD_NAME)

  override fun setCollapsed(json: ObjectNode, value: Boolean): Boolean = getCellMetadata(json).setBoolean(CELL_COLLAPSED_FIELD_NAME, value)

  override fun revalidateCell(json: ObjectNode) {
    super.revalidateCell(json)
    when (getCellType(json)) {
      JupyterCellType.CODE,
      JupyterCellType.SQL,
      JupyterCellType.DATA_INPUT,
      JupyterCellType.DATA_WRANGLER,
      JupyterCellType.VISUALIZATION,
        -> {
        // An existing count is left as it is. Only a missing key is added, with a JSON null value.
        if (!json.has(cellExecutionCountFieldName)) {
          json.putNull(cellExecutionCountFieldName)
        }
      }
      else -> {}
    }
  }
}
