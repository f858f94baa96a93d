/*
 * Reads and rewrites the fields of one notebook cell's JSON object in place, and leaves the name
 * of the execution count field to subclasses. Source is joined from string arrays and normalized
 * to LF on read, then split back into one string per line on write. Outputs and metadata are
 * exposed as wrappers over the cell's own nodes, and their setters empty the existing node before
 * copying into it. revalidateCell adds or removes fields so that they fit the cell's type.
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

/** Mutate JSON representation of a Jupyter notebook cell. */
abstract class JupyterNotebookCellSchemaBase : JupyterNotebookCellSchema {
  private val cellOutputsFieldName = "outputs"
  private val cellAttachmentsFieldName = "attachments"
  private val cellMetadataFieldName = "metadata"
  private val cellTypeFieldName = "cell_type"
  private val cellOutputsHiddenFieldName = "outputs_hidden"
  private val cellLevelFieldName = "level"

  protected abstract val cellExecutionCountFieldName: String

  override fun getCellType(json: ObjectNode): JupyterCellType {
    val node = json.get(cellTypeFieldName) ?: return JupyterCellType.UNDEFINED
    // The stored text is uppercased to match enum names, so "markdown" maps to MARKDOWN; text that
    // matches no constant makes valueOf throw IllegalArgumentException.
    return JupyterCellType.valueOf(node.asText().uppercase())
  }
  override fun setCellType(json: ObjectNode, value: JupyterCellType) {
    json.put(cellTypeFieldName, value.name.lowercase())
  }

  protected fun retrieveSource(source: JsonNode): String {
    // Array elements already carry their own line breaks, so they are concatenated with no extra
    // separator.
    val result = if (source.isArray) {
      (source as ArrayNode).joinToString("") { it.asText() }
    } else {
      source.asText()
    }
    // Normalize any non-LF line separators to LF
    val separator = StringUtil.detectSeparators(result)
    // Example: ["a\r\n", "b"] joins to "a\r\nb", CRLF is detected, and the result becomes "a\nb";
    // text with no line break, or with only LF, is returned unchanged.
    return if (separator != null && separator != LineSeparator.LF) StringUtil.convertLineSeparators(result) else result
  }

  protected fun adaptSource(source: String): JsonNode {
    // This reverses retrieveSource: each line keeps its separator and empty pieces are dropped.
    // Example: "x = 1\ny" becomes the array ["x = 1\n", "y"], "x\n" becomes the single string
    // "x\n", and an empty source becomes an empty string node.
    val ss = StringUtil.splitByLinesKeepSeparators(source)
    val sourceList = ss.filterNot(CharSequence::isEmpty)

    if (sourceList.size > 1) {
      val array = jackson.createArrayNode()
      sourceList.filterNot(CharSequence::isEmpty).forEach(array::add)
      return array
    }
    return TextNode.valueOf(if (sourceList.size == 1) sourceList[0] else "")
  }

  override fun getCellMetadata(json: ObjectNode): JupyterMetadata = JupyterMetadata(json, cellMetadataFieldName, required = true)

  override fun setCellMetadata(json: ObjectNode, value: JupyterMetadata?) {
    if (value == null) {
      json.remove(cellMetadataFieldName)
    } else {
      val node = json.get(cellMetadataFieldName)
      // Any object already stored under metadata is cleared before the copy.
      val tags: ObjectNode = node as? ObjectNode ?: json.putObject(cellMetadataFieldName)
      tags.removeAll()
      value.copyTo(JupyterMetadata(json, cellMetadataFieldName))
    }
  }

  /**
   * A missing field and an explicit JSON null both read as no count.
   */
  override fun getExecutionCount(json: ObjectNode): Int? = json.get(cellExecutionCountFieldName)?.takeUnless { it.isNull }?.asInt()

  override fun setExecutionCount(json: ObjectNode, value: Int?): Boolean {
    val oldValue = json.get(cellExecutionCountFieldName)
    // Returns false without writing when the field is absent and value is null, when the stored
    // node is an object or an array, or when the stored number already equals value; otherwise the
    // field is written or removed and true is returned.
    if (oldValue != null || value == null) {
      if (oldValue == null || !oldValue.isValueNode) return false
      if (value != null && oldValue.asInt() == value) return false
    }

    if (value != null) {
      json.put(cellExecutionCountFieldName, value)
    } else {
      json.remove(cellExecutionCountFieldName)
    }
    return true
  }

  override fun getOutput(json: ObjectNode): JupyterOutputs? {
    // A missing outputs field, or one that is not an array, yields null rather than an empty list.
    val node = json.get(cellOutputsFieldName) as? ArrayNode ?: return null
    return JupyterOutputsBase(node, outputSchema)
  }
  override fun setOutput(json: ObjectNode, value: JupyterOutputs?) {
    if (value == null) {
      json.remove(cellOutputsFieldName)
    } else {
      val node = json.get(cellOutputsFieldName)
      // An existing array is reused in place and emptied, so the copied outputs replace the old
      // ones instead of being appended to them.
      val arrayNode: ArrayNode = node as? ArrayNode ?: json.putArray(cellOutputsFieldName)
      arrayNode.removeAll()
      value.copyTo(JupyterOutputsBase(arrayNode, outputSchema))
    }
  }

  override fun getAttachments(json: ObjectNode): JupyterAttachments? {
    val node = json.get(cellAttachmentsFieldName) ?: return null
    return JupyterAttachments(node)
  }

  /**
   * Cell type and source stay where they are; only these four fields move between the two nodes.
   */
  override fun swapIdsAndOutputs(firstNode: ObjectNode, secondNode: ObjectNode) {
    swap(firstNode, secondNode, "id")
    swap(firstNode, secondNode, cellOutputsFieldName)
    swap(firstNode, secondNode, cellExecutionCountFieldName)
    swap(firstNode, secondNode, cellMetadataFieldName)
  }

  /**
   * A property missing on one side is removed from the other, so presence follows the swap too.
   */
  private fun swap(firstNode: ObjectNode, secondNode: ObjectNode, property: String) {
    val f = firstNode.get(property)
    val s = secondNode.get(property)
    if (s == null) firstNode.remove(property) else firstNode.set<JsonNode>(property, s)
    if (f == null) secondNode.remove(property) else secondNode.set<JsonNode>(property, f)
  }

  override fun setOutputIfAbsent(json: ObjectNode, arrayNode: ArrayNode) {
    // An existing outputs field is kept even if it is not an array, and in that case the given
    // array is ignored.
    json.putIfAbsent(cellOutputsFieldName, arrayNode)
  }

  override fun revalidateCell(json: ObjectNode) {
    // Code-like cells must have an outputs array, markdown cells must carry neither an execution
    // count nor outputs, and any other type loses outputs_hidden.
    when (getCellType(json)) {
      JupyterCellType.CODE,
      JupyterCellType.SQL,
      JupyterCellType.DATA_IMPORT,
      JupyterCellType.CODE_OR_MAGIC ->
        if (!json.has(cellOutputsFieldName)) json.putArray(cellOutputsFieldName)
      JupyterCellType.MARKDOWN ->
        if (json.has(cellExecutionCountFieldName) || json.has(cellOutputsFieldName)) {
          json.remove(cellExecutionCountFieldName)
          json.remove(cellOutputsFieldName)
        }
      else -> json.remove(cellOutputsHiddenFieldName)
    }
  }

  /**
   * A missing level defaults to 1.
   */
  override fun getLevel(json: ObjectNode): Int = json.get(cellLevelFieldName)?.asInt() ?: 1
}
