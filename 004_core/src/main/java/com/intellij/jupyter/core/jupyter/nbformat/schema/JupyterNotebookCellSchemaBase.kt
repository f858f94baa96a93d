/*
 * Reads and writes the fields of a cell directly on its Jackson node. Metadata, outputs and
 * attachments are returned as wrappers built over that same node. Subclasses supply the key for
 * the execution count and the output schema that the output wrappers use. retrieveSource and
 * adaptSource convert between a single string and nbformat's source value, which is either one
 * string or an array of line pieces.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterAttachments
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.LineSeparator
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

const val cellOutputsFieldName = "outputs"
const val cellOutputsHiddenFieldName = "outputs_hidden"

abstract class JupyterNotebookCellSchemaBase : JupyterNotebookCellSchema {
  private val cellAttachmentsFieldName = "attachments"
  private val cellMetadataFieldName = "metadata"
  /**
   * This key is used by the execution count getter and setter, by swapCellsData and by
   * revalidateCell.
   */
  protected abstract val cellExecutionCountFieldName: String
  private val cellTypeFieldName = "cell_type"
  private val cellLevelFieldName: String = "level"


  override fun getCellTypeProvider(json: ObjectNode): JupyterCellTypeProvider =
    JupyterCellTypeProvider.providerByName(json.get(cellTypeFieldName)?.asText())

  override fun setCellTypeProvider(json: ObjectNode, value: JupyterCellTypeProvider) {
    json.put(cellTypeFieldName, value.jupyterCellType.name.lowercase())
  }

  /**
   * Array pieces are joined with no separator because each piece keeps its own line ending, so
   * ["a\n","b"] becomes "a\nb". When only LF or no separator is found, any stray "\r" is removed;
   * otherwise StringUtil.convertLineSeparators normalizes the line endings.
   */
  protected fun retrieveSource(source: JsonNode): String {
    val result = if (source.isArray) (source as ArrayNode).joinToString("") { it.asText() } else source.asText()
    val separator = StringUtil.detectSeparators(result)

    return if (separator == null || separator === LineSeparator.LF) {
      result.replace("\r", "")
    }
    else StringUtil.convertLineSeparators(result)
  }

  /**
   * Splitting keeps each line's ending so the text can be joined back exactly. "x\ny" becomes the
   * array ["x\n","y"], "x" becomes the string "x", and an empty source becomes "".
   */
  protected fun adaptSource(source: String): JsonNode {
    val sourceList = StringUtil.splitByLinesKeepSeparators(source).filter { it.isNotEmpty() }

    return if (sourceList.size > 1) jackson.createArrayNode().also { array ->
      sourceList.forEach { array.add(it) }
    }
    else TextNode.valueOf(if (sourceList.size == 1) sourceList[0] else "")
  }

  override fun getCellMetadata(json: ObjectNode): JupyterMetadata = JupyterMetadata(json, cellMetadataFieldName, true)

  override fun setCellMetadata(json: ObjectNode, value: JupyterMetadata?) = if (value == null) json.remove(cellMetadataFieldName) else run {
    // The field is reused in place only when it is already an object; otherwise a new empty object
    // replaces it.
    val node = (json.get(cellMetadataFieldName) as? ObjectNode) ?: json.putObject(cellMetadataFieldName)

    node.removeAll()
    value.copyTo(JupyterMetadata(json, cellMetadataFieldName))
  }

  /**
   * A missing field or a JSON null both give null.
   */
  override fun getExecutionCount(json: ObjectNode): Int? = json.get(cellExecutionCountFieldName)?.takeUnless { it.isNull }?.asInt()

  /**
   * Returns false and leaves the node as it is when both the old and new values are absent, when
   * the stored value is an object or array, or when the stored number already equals the new
   * value. Passing null removes the field.
   */
  override fun setExecutionCount(json: ObjectNode, value: Int?): Boolean {
    val oldValue = json.get(cellExecutionCountFieldName)

    if (oldValue == null && value == null) return false

    if (oldValue != null && !oldValue.isValueNode) return false

    if (oldValue != null && oldValue.asInt() == value) return false

    if (value != null) json.put(cellExecutionCountFieldName, value)
    else json.remove(cellExecutionCountFieldName)
    return true
  }

  /**
   * When the outputs field is missing or is not an array, the result is null instead of an empty
   * list.
   */
  override fun getOutput(json: ObjectNode): JupyterOutputs? = (json.get(cellOutputsFieldName) as? ArrayNode)?.let { JupyterOutputsBase(it, outputSchema) }

  /**
   * Passing null removes outputs. Otherwise the existing array is cleared and filled in place, or
   * a new array is created when the field is missing or is not an array.
   */
  override fun setOutput(json: ObjectNode, value: JupyterOutputs?) = if (value == null) json.remove(cellOutputsFieldName) else run {
    val node = (json.get(cellOutputsFieldName) as? ArrayNode) ?: json.putArray(cellOutputsFieldName)

    node.removeAll()
    value.copyTo(JupyterOutputsBase(node, outputSchema))
  }

  override fun getAttachments(json: ObjectNode): JupyterAttachments = JupyterAttachments(json, cellAttachmentsFieldName)

  /**
   * Source and cell type stay with their own cells.
   */
  override fun swapCellsData(firstNode: ObjectNode, secondNode: ObjectNode) {
    swap(firstNode, secondNode, cellOutputsFieldName)
    swap(firstNode, secondNode, cellExecutionCountFieldName)
    swap(firstNode, secondNode, cellMetadataFieldName)
  }

  /**
   * Both values are read before either write, so the nodes are exchanged without a temporary copy.
   * A field missing on one side becomes missing on the other.
   */
  private fun swap(first: ObjectNode, second: ObjectNode, property: String) {
    val f = first.get(property)
    val s = second.get(property)
    if (s == null) first.remove(property) else first.set<JsonNode>(property, s)
    if (f == null) second.remove(property) else second.set<JsonNode>(property, f)
  }

  override fun setOutputIfAbsent(json: ObjectNode, arrayNode: ArrayNode): Unit = json.putIfAbsent(cellOutputsFieldName, arrayNode)

  /**
   * A code cell gets an empty outputs array if it has none. A markdown cell loses its execution
   * count and outputs. Any other cell type loses outputs_hidden.
   */
  override fun revalidateCell(json: ObjectNode) {
    when (getCellTypeProvider(json).cellType) {
      CellType.CODE -> {
        if (!json.has(cellOutputsFieldName)) json.putArray(cellOutputsFieldName)
      }

      CellType.MARKDOWN -> if (json.has(cellExecutionCountFieldName) || json.has(cellOutputsFieldName)) {
        json.remove(cellExecutionCountFieldName)
        json.remove(cellOutputsFieldName)
      }

      else -> json.remove(cellOutputsHiddenFieldName)
    }
  }

  override fun getLevel(json: ObjectNode) = json.get(cellLevelFieldName)?.asInt() ?: 1

}
