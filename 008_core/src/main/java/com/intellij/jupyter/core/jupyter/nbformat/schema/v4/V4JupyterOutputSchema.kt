/*
 * Builds and reads v4 output objects inside a cell's outputs array. The create methods add an
 * ObjectNode that carries the fields each output type needs and wrap it in the matching output
 * class, bound to this schema. The getters read those same field names back when existing outputs
 * are interpreted.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v4

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterExecuteResultOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputType
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterOutputSchemaBase

object V4JupyterOutputSchema : JupyterOutputSchemaBase() {
  override fun getErrorOutputType(): String = "error"

  private val CELL_EXECUTION_COUNT_FIELD_NAME = "execution_count"

  override fun getStreamOutputName(json: ObjectNode): String =
    json.get("name").asText()

  /**
   * Fails with an error when the data field is absent or is not an object.
   */
  override fun getDisplayDataOutputData(json: ObjectNode): DisplayDataContainer =
    V4DisplayDataContainer((json.get("data") as? ObjectNode ?: error("No data section")))

  override fun getExecutionCount(json: ObjectNode): Int = json.get(CELL_EXECUTION_COUNT_FIELD_NAME).asInt()

  override fun createStreamOutput(array: ArrayNode, name: String, text: List<String>): JupyterStreamOutput {
    val json = array.addObject().apply {
      put("name", name)
      put("output_type", "stream")
      // Each text chunk becomes its own string element of the text array.
      putArray("text").addAll(text.map(::TextNode))
    }
    return JupyterStreamOutput(json, this)
  }

  override fun createExecuteResultOutput(root: ArrayNode, executionCount: Int): JupyterExecuteResultOutput {
    val json = root.addObject().apply {
      putObject("data") // DisplayDataContainer
      put("execution_count", executionCount)
      putObject("metadata")
      put("output_type", "execute_result")
    }
    return JupyterExecuteResultOutput(json, this)
  }

  override fun createDisplayDataOutput(array: ArrayNode, indexOfDisplay: Int?): JupyterDisplayDataOutput {
    // With an index, the new object is inserted at that position, and it is appended if
    // insertObject returns null; with no index it is simply appended.
    val json = indexOfDisplay?.let { array.insertObject(it) ?: array.addObject() } ?: array.addObject()
    json.putObject("data") // DisplayDataContainer
    json.putObject("metadata")
    json.put("output_type", "display_data")
    return JupyterDisplayDataOutput(json, this)
  }

  /**
   * The output_type string is mapped to the enum through byValue.
   */
  override fun getOutputType(json: ObjectNode): JupyterOutputType {
    return JupyterOutputType.byValue(json.get("output_type").asText())
  }
}
