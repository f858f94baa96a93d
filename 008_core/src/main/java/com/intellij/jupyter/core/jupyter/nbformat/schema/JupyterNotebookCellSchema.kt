/*
 * Declares how a single Jupyter notebook cell is read and edited directly on its Jackson object
 * node. Every accessor takes the cell's JSON object and reads or writes its fields in place, so
 * callers keep no separate cell model. In the base implementation, setters that return Boolean
 * report whether the node changed, and the output schema is used when outputs are wrapped.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterAttachments
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputSchema
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

interface JupyterNotebookCellSchema {
  val outputSchema: JupyterOutputSchema

  fun getCellType(json: ObjectNode): JupyterCellType
  fun setCellType(json: ObjectNode, value: JupyterCellType)
  fun setOutputIfAbsent(json: ObjectNode, arrayNode: ArrayNode)
  fun getExecutionCount(json: ObjectNode): Int?
  fun setExecutionCount(json: ObjectNode, value: Int?): Boolean
  fun getSource(json: ObjectNode): String
  fun setSource(json: ObjectNode, value: String): Boolean
  fun getOutput(json: ObjectNode): JupyterOutputs?
  fun setOutput(json: ObjectNode, value: JupyterOutputs?)
  fun getAttachments(json: ObjectNode): JupyterAttachments?
  fun getCellId(json: ObjectNode): String?
  fun setCellId(json: ObjectNode, value: String?)
  fun getCollapsed(json: ObjectNode): Boolean
  fun setCollapsed(json: ObjectNode, value: Boolean): Boolean
  fun getCellMetadata(json: ObjectNode): JupyterMetadata
  fun setCellMetadata(json: ObjectNode, value: JupyterMetadata?)
  fun revalidateCell(json: ObjectNode)
  fun getLevel(json: ObjectNode): Int
  /**
   * In the base implementation, cell type and source stay with each node; only id, outputs,
   * execution count and metadata move between the two.
   */
  fun swapIdsAndOutputs(firstNode: ObjectNode, secondNode: ObjectNode)
}
