/*
 * Defines the operations for reading and changing one notebook cell, given the cell's Jackson
 * ObjectNode. Every method receives that node, so the cell's state lives in the node and not in
 * the schema object. In the base class's setExecutionCount, a Boolean result of true means the
 * node was changed.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterAttachments
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputSchema
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

/**
 * Describes how the fields of a notebook cell are read from and written to its JSON node.
 */

interface JupyterNotebookCellSchema {
  fun getCellTypeProvider(json: ObjectNode): JupyterCellTypeProvider
  fun setCellTypeProvider(json: ObjectNode, value: JupyterCellTypeProvider)
  /**
   * Stores the given array under the outputs key only when that key is missing.
   */
  fun setOutputIfAbsent(json: ObjectNode, arrayNode: ArrayNode)
  fun getExecutionCount(json: ObjectNode): Int?
  fun setExecutionCount(json: ObjectNode, value: Int?): Boolean
  fun getSource(json: ObjectNode): String
  fun setSource(json: ObjectNode, value: String): Boolean
  fun getOutput(json: ObjectNode): JupyterOutputs?
  fun setOutput(json: ObjectNode, value: JupyterOutputs?)
  val outputSchema: JupyterOutputSchema
  fun getAttachments(json: ObjectNode): JupyterAttachments
  fun getCellId(json: ObjectNode): String?
  fun setCellId(json: ObjectNode, value: String?)
  fun getCollapsed(json: ObjectNode): Boolean
  fun setCollapsed(json: ObjectNode, value: Boolean): Boolean
  fun getCellMetadata(json: ObjectNode): JupyterMetadata
  fun setCellMetadata(json: ObjectNode, value: JupyterMetadata?)
  /**
   * The base implementation exchanges outputs, execution count and metadata between the two nodes.
   */
  fun swapCellsData(firstNode: ObjectNode, secondNode: ObjectNode)
  fun revalidateCell(json: ObjectNode)
  /**
   * The base implementation returns 1 when the node has no level field.
   */
  fun getLevel(json: ObjectNode): Int
}
