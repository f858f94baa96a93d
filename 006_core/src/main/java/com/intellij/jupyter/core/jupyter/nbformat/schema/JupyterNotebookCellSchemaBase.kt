/*
 * Reads and writes the fields of one Jupyter notebook cell stored as a Jackson ObjectNode, and
 * subclasses supply the name of the execution-count field. Getters turn missing or odd JSON into
 * defaults: cell type UNDEFINED, level 1, a null execution count. On a null value the setters
 * remove the field; otherwise they empty the existing node in place, or create it, and then copy
 * into it. Source text is brought to LF line endings when read and is split into a per-line array
 * when written. revalidateCell adds or strips fields according to the cell type.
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
  private val cellOutputsFieldName: String = "outputs"
  private val cellAttachmentsFieldName: String = "attachments"
  private val cellMetadataFieldName: String = "metadata"
  private val cellTypeFieldName: String = "cell_type"
  private val cellOutputsHiddenFieldName: String = "outputs_hidden"
  private val cellLevelFieldName: String = "level"

  protected abstract val cellExecutionCountFieldName: String

  override fun getCellType(json: ObjectNode): JupyterCellType {
    // The stored name is uppercased before lookup, so "markdown" matches MARKDOWN; a missing field
    // or an unmatched name gives UNDEFINED.
    return json[cellTypeFieldName]?.asText()?.uppercase()?.let { JupyterCellType.valueOfOrNull(it) } ?: JupyterCellType.UNDEFINED
  }

  override fun setCellType(json: ObjectNode, value: JupyterCellType) {
    json.put(cellTypeFieldName, value.name.lowercase())
  }

  protected fun retrieveSource(source: JsonNode): String {
    val result = when {
      // Array elements are joined with no separator because each one keeps its own line ending,
      // e.g. ["a\n","b"] becomes "a\nb".
      source.isArray -> source.joinToString("") { it.asText() }
      else -> source.asText()
    }

    val detectSeparators = StringUtil.detectSeparators(result)

    // Text with no line separator, or with LF detected, only loses stray carriage returns; other
    // styles are converted, e.g. "a\r\nb" becomes "a\nb".
    return if (detectSeparators == null || detectSeparators == LineSeparator.LF) {
      // Drop stray carriage returns
      result.replace("\r", "")
    }
    else {
      StringUtil.convertLineSeparators(result)
    }
  }

  protected fun adaptSource(source: String): JsonNode {
    // Each line keeps its ending, so joining the pieces in retrieveSource gives back the same
    // text.
    val sourceList = StringUtil.splitByLinesKeepSeparators(source).filter { it.isNotEmpty() }
    return when {
      // Several lines become an array and one line or empty text becomes a plain string, e.g.
      // "x\ny" gives ["x\n","y"] and "" gives "".
      sourceList.size > 1 -> sourceList.filter { it.isNotEmpty() }.fold(jackson.createArrayNode()) { arr, it -> arr.add(it) }
      else -> TextNode.valueOf(sourceList.singleOrNull() ?: "")
    }
  }

  override fun getCellMetadata(json: ObjectNode): JupyterMetadata = JupyterMetadata(json, cellMetadataFieldName, true)

  /**
   * Null removes the field. Otherwise the existing object node is emptied in place (or created)
   * before copying, so no old entries survive.
   */
  override fun setCellMetadata(json: ObjectNode, value: JupyterMetadata?) {
    if (value == null) {
      json.remove(cellMetadataFieldName)
      return
    }

    ((json.get(cellMetadataFieldName) as? ObjectNode)
     ?: json.putObject(cellMetadataFieldName))
      .removeAll()
      .let {
        value.copyTo(JupyterMetadata(json, cellMetadataFieldName))
      }
  }


  override fun getExecutionCount(json: ObjectNode): Int? {
    // A JSON null and a missing field both read as null; other values go through asInt, so
    // non-numeric text reads as 0.
    return json[cellExecutionCountFieldName]?.takeUnless { it.isNull }?.asInt()
  }

  override fun setExecutionCount(json: ObjectNode, value: Int?): Boolean {
    val oldValue = json[cellExecutionCountFieldName]
    // Returns whether the node changed. With no field and a value of 5, the field is written and
    // true is returned. With no field and a null value, false is returned. A stored 5 set to 5
    // gives false. An object or array in the field is left alone and gives false.
    if (oldValue != null || value == null) {
      if (oldValue == null || !oldValue.isValueNode)
        return false
      val asInt = oldValue.asInt()
      if (value != null && asInt == value)
        return false
    }
    if (value != null)
      json.put(cellExecutionCountFieldName, value)
    else
      json.remove(cellExecutionCountFieldName)
    return true
  }

  override fun getOutput(json: ObjectNode): JupyterOutputs? =
      (json[cellOutputsFieldName] as? ArrayNode)?.let {
        // A missing outputs field, or one that is not an array, gives null rather than an empty
        // list.
        JupyterOutputsBase(it, outputSchema)
      }

  override fun setOutput(json: ObjectNode, value: JupyterOutputs?) {
    if (value == null) {
      json.remove(cellOutputsFieldName)
      return
    }

    ((json[cellOutputsFieldName] as? ArrayNode)
     ?: json.putArray(cellOutputsFieldName))
      .removeAll().let {
        // The array is cleared in place, or created, so the copy lands in the node the cell holds.
        value.copyTo(JupyterOutputsBase(it, outputSchema))
      }
  }

  override fun getAttachments(json: ObjectNode) = JupyterAttachments(json, cellAttachmentsFieldName)

  override fun swapCellsData(firstNode: ObjectNode, secondNode: ObjectNode) {
    // Only outputs, execution count and metadata are exchanged; cell type, source and attachments
    // stay where they are.
    swap(firstNode, secondNode, cellOutputsFieldName)
    swap(firstNode, secondNode, cellExecutionCountFieldName)
    swap(firstNode, secondNode, cellMetadataFieldName)
  }

  private fun swap(first: ObjectNode, second: ObjectNode, property: String) {
    val f = first[property]
    val s = second[property]
    // A missing property on one side is removed from the other, so presence follows the swap.
    if (s == null) first.remove(property) else first[property] = s
    if (f == null) second.remove(property) else second[property] = f
  }

  override fun setOutputIfAbsent(json: ObjectNode, arrayNode: ArrayNode) {
    // An existing outputs value is kept even when it is not an array.
    json.putIfAbsent(cellOutputsFieldName, arrayNode)
  }

  override fun revalidateCell(json: ObjectNode) {
    when (this.getCellType(json)) {
      JupyterCellType.CODE,
      JupyterCellType.SQL,
      JupyterCellType.DATA_INPUT,
      JupyterCellType.CHECKBOX,
      JupyterCellType.TEXT_FIELD,
      JupyterCellType.DROPDOWN,
      JupyterCellType.NUMBER_FIELD,
      JupyterCellType.DATA_WRANGLER,
      JupyterCellType.CODE_OR_MAGIC,
      JupyterCellType.VISUALIZATION -> {
        // Code-like types gain an empty outputs array only when the field is absent.
        if (!json.has(cellOutputsFieldName)) json.putArray(cellOutputsFieldName)
      }
      JupyterCellType.MARKDOWN -> {
        if (json.has(cellExecutionCountFieldName) or json.has(cellOutputsFieldName)) {
          json.remove(cellExecutionCountFieldName)
          json.remove(cellOutputsFieldName)
        }
      }
      else -> {
        // Every other type, UNDEFINED included, only loses outputs_hidden.
        json.remove(cellOutputsHiddenFieldName)
      }
    }
  }

  /**
   * A missing level counts as 1.
   */
  override fun getLevel(json: ObjectNode): Int = json[cellLevelFieldName]?.asInt() ?: 1
}
