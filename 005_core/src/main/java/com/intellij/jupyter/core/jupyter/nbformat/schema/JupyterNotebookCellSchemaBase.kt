/*
 * Implements the cell accessors over fixed nbformat keys, leaving the execution-count key name and
 * the output schema to subclasses. Every read looks up the passed ObjectNode directly and every
 * write mutates it in place. Outputs and metadata are replaced by clearing the existing container
 * and copying into it. Source is converted between a JSON string or line array and a single
 * LF-separated string by the protected helpers retrieveSource and adaptSource.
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
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.LineSeparator
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

abstract class JupyterNotebookCellSchemaBase : JupyterNotebookCellSchema {
  private val cellOutputsFieldName = "outputs"
  private val cellAttachmentsFieldName = "attachments"
  private val cellMetadataFieldName = "metadata"
  private val cellTypeFieldName = "cell_type"
  private val cellOutputsHiddenFieldName = "outputs_hidden"
  private val cellLevelFieldName = "level"

  protected abstract fun getCellExecutionCountFieldName(): String

  /**
   * A missing key, or a name valueOfOrNull does not match, yields UNDEFINED. For example,
   * "markdown" is uppercased to "MARKDOWN" before lookup, and setCellType writes the lowercase
   * name back.
   */
  override fun getCellType(json: ObjectNode): JupyterCellType = json[cellTypeFieldName]
    ?.asText()?.uppercase()?.let { JupyterCellType.valueOfOrNull(it) }
    ?: JupyterCellType.UNDEFINED

  override fun setCellType(json: ObjectNode, value: JupyterCellType) {
    json.put(cellTypeFieldName, value.name.lowercase())
  }

  /**
   * Array parts are joined with no separator because each line keeps its own line ending. CRLF or
   * CR endings are then converted to LF, and with LF or no separator any stray carriage return is
   * removed, e.g. ["a\r\n", "b"] becomes "a\nb".
   */
  protected fun retrieveSource(source: JsonNode): String {
    val result = (
      if (source.isArray) {
        source.joinToString("") { it.asText() }
      }
      else {
        source.asText()
      })

    val detectSeparators = StringUtil.detectSeparators(result)
    return when {
      detectSeparators != null && detectSeparators != LineSeparator.LF -> StringUtil.convertLineSeparators(result)
      else -> result.replace("\r", "")
    }
  }


  /**
   * Lines keep their endings and empty pieces are dropped. Two or more lines become an array, one
   * line a string, and none the empty string, e.g. "a\nb" gives ["a\n", "b"] and "a\n" gives
   * "a\n".
   */
  protected fun adaptSource(source: String): JsonNode {
    val sourceList = StringUtil.splitByLinesKeepSeparators(source)
      .filter { it.isNotEmpty() }
    return when {
      sourceList.size > 1 -> jackson.createArrayNode().also { arrayNode ->
        sourceList
          .filter { it.isNotEmpty() }
          .forEach { arrayNode.add(it) }
      }

      else -> TextNode.valueOf(if (sourceList.size == 1) sourceList[0] else "")
    }
  }

  override fun getCellMetadata(json: ObjectNode): JupyterMetadata = JupyterMetadata(json, cellMetadataFieldName, createIfMissing = true)
  override fun setCellMetadata(json: ObjectNode, value: JupyterMetadata?) {
    if (value == null) {
      json.remove(cellMetadataFieldName)
    }
    else {
      // Clears an existing object value before the copy so entries from the old metadata cannot
      // survive.
      val jsonArray = json[cellMetadataFieldName] as? ObjectNode ?: json.putObject(cellMetadataFieldName)
      jsonArray.removeAll()
      value.copyTo(JupyterMetadata(json, cellMetadataFieldName))
    }

  }

  /**
   * An explicit JSON null counts as no execution count.
   */
  override fun getExecutionCount(json: ObjectNode): Int? = json[getCellExecutionCountFieldName()]?.takeUnless { it.isNull }?.asInt()
  /**
   * Returns true only when it writes or removes the key. An equal stored number, a missing key
   * with a null value, or a stored object or array leave the node untouched and return false,
   * while stored 3 with value 5 writes 5.
   */
  override fun setExecutionCount(json: ObjectNode, value: Int?): Boolean {
    val jsonExecutionCount = json[getCellExecutionCountFieldName()]
    if (jsonExecutionCount != null || value == null) {
      if (jsonExecutionCount?.isValueNode == true) {
        val asInt = jsonExecutionCount.asInt()
        if (value == null || asInt != value) {
          // do nothing
        }
        else {
          return false
        }
      }
      else {
        return false
      }
    }

    if (value != null) {
      json.put(getCellExecutionCountFieldName(), value)
    }
    else {
      json.remove(getCellExecutionCountFieldName())
    }
    return true
  }

  override fun getOutput(json: ObjectNode): JupyterOutputs? {
    return (json[cellOutputsFieldName] as? ArrayNode)?.let { JupyterOutputsBase(it, getOutputSchema()) }
  }

  /**
   * A null value removes the key. Otherwise an existing outputs array is cleared and refilled in
   * place, and any non-array value is replaced by a new array.
   */
  override fun setOutput(json: ObjectNode, value: JupyterOutputs?) {

    if (value == null) {
      json.remove(cellOutputsFieldName)
    }
    else {
      val jsonArray = json[cellOutputsFieldName] as? ArrayNode ?: json.putArray(cellOutputsFieldName)
      jsonArray.removeAll()
      value.copyTo(JupyterOutputsBase(jsonArray, getOutputSchema()))
    }

  }

  /**
   * Attachments are wrapped without creating the key, unlike metadata, which getCellMetadata
   * creates when missing.
   */
  override fun getAttachments(json: ObjectNode): JupyterAttachments = JupyterAttachments(json, cellAttachmentsFieldName)

  /**
   * Only outputs, execution count and metadata change places; source and cell type stay with their
   * nodes.
   */
  override fun swapCellsData(firstNode: ObjectNode, secondNode: ObjectNode) {
    firstNode.swap(secondNode, cellOutputsFieldName)
    firstNode.swap(secondNode, getCellExecutionCountFieldName())
    firstNode.swap(secondNode, cellMetadataFieldName)
  }

  private fun ObjectNode.swap(node: ObjectNode, property: String) {
    val fieldValue = this[property]
    val otherValue = node[property]
    // A missing field on one side is removed from the other side, so presence follows the swap.
    if (otherValue == null) remove(property) else set<JsonNode>(property, otherValue)
    if (fieldValue == null) node.remove(property) else node.set<JsonNode>(property, fieldValue)
  }

  override fun setOutputIfAbsent(json: ObjectNode, arrayNode: ArrayNode) {
    // Only inserts the given array when outputs is missing; existing outputs are kept.
    json.putIfAbsent(cellOutputsFieldName, arrayNode)
  }

  /**
   * Code-like types only gain an empty outputs array, with no execution count added. Types other
   * than these and markdown, such as UNDEFINED, lose a top-level outputs_hidden key.
   */
  override fun revalidateCell(json: ObjectNode) {
    when (getCellType(json)) {
      JupyterCellType.CODE,
      JupyterCellType.SQL,
      JupyterCellType.DATA_INPUT,
      JupyterCellType.DATA_WRANGLER,
      JupyterCellType.CODE_OR_MAGIC,
      JupyterCellType.VISUALIZATION -> {
        if (!json.has(cellOutputsFieldName)) {
          json.putArray(cellOutputsFieldName)
        }
      }
      JupyterCellType.MARKDOWN -> {
        if (json.has(getCellExecutionCountFieldName()) || json.has(cellOutputsFieldName)) {
          json.remove(getCellExecutionCountFieldName())
          json.remove(cellOutputsFieldName)
        }
      }

      else -> {
        json.remove(cellOutputsHiddenFieldName)
      }
    }
  }

  /**
   * A missing level key means level 1.
   */
  override fun getLevel(json: ObjectNode): Int = json[cellLevelFieldName]?.asInt() ?: 1
}
