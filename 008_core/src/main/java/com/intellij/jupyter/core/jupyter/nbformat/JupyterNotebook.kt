/*
 * Describes a loaded notebook backed by a Jackson JSON tree. It exposes the schema version,
 * metadata, language and kernel spec, together with cell listing, insertion, removal and lookup by
 * index or id. It can also serialize the notebook as source or as JSON. Keyed metadata access
 * comes from JupyterMetadataAware over JsonNode values.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.lang.Language
import java.io.Writer

interface JupyterNotebook : JupyterMetadataAware<JsonNode> {
  val version: JupyterNotebookSchemaVersion
  val metadata: JupyterMetadata
  fun computeCells(): List<JupyterCell>
  val language: Language
  var kernelSpec: JupyterKernelSpec?
  val json: ObjectNode
  var listeners: JupyterListeners

  fun addCell(index: Int, builder: (JupyterCellBuilder) -> Unit): JupyterCell
  fun addCell(builder: JupyterCellBuilder.() -> Unit): JupyterCell
  fun removeCell(index: Int)
  fun getCell(index: Int): JupyterCell
  fun getCellOrNull(index: Int): JupyterCell?
  /** The first cell with this id, or null. */
  fun getCellById(id: String?): JupyterCell? = computeCells().firstOrNull { it.id == id }
  fun cellsCount(): Int

  fun asSource(): CharSequence

  fun writeJson(writer: Writer, lineSeparator: String?)

  /**
   * Swaps notebook.json cells' field IDs, and outputs.
   */
  fun swapIdsAndOutputs(firstOrdinal: Int, secondOrdinal: Int)
}
