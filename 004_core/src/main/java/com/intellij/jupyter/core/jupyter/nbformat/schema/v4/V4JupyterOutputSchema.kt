/*
 * Reads and creates notebook cell outputs as Jackson JSON objects, using nbformat v4 field names.
 * The getters pull the stream name, display data, execution count and output type from an existing
 * output object. The create methods add a new object to the given outputs array, fill in its
 * required keys, and wrap it in a typed output bound to this schema so that later reads use the
 * same field names.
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
  override val errorOutputType: String = "error"
  override fun getStreamOutputName(json: ObjectNode): String = json.get("name").asText()

  override fun getDisplayDataOutputData(json: ObjectNode): DisplayDataContainer {
    // Throws IllegalStateException if the "data" key is missing or does not hold a JSON object.
    return V4DisplayDataContainer(json.get("data") as? ObjectNode ?: error("No data section"))
  }

  override fun getExecutionCount(json: ObjectNode): Int = json.get(CELL_EXECUTION_COUNT_FIELD_NAME).asInt()

  override fun createStreamOutput(array: ArrayNode, name: String, text: List<String>): JupyterStreamOutput {
    val output = array.addObject().apply {
      put("name", name)
      put("output_type", "stream")
      val textNode = putArray("text")
      // Each string becomes its own array element, in list order, and no line separators are
      // added.
      textNode.addAll(text.map { TextNode(it) })
    }
    return JupyterStreamOutput(output, this)
  }

  override fun createExecuteResultOutput(root: ArrayNode, executionCount: Int): JupyterExecuteResultOutput {
    val output = root.addObject().apply {
      putObject("data")
      // The "data" and "metadata" objects start empty and are meant to be filled through the
      // returned wrapper.
      put(CELL_EXECUTION_COUNT_FIELD_NAME, executionCount)
      putObject("metadata")
      put("output_type", "execute_result")
    }
    return JupyterExecuteResultOutput(output, this)
  }

  override fun createDisplayDataOutput(array: ArrayNode, indexOfDisplay: Int?): JupyterDisplayDataOutput {
    val output = if (indexOfDisplay != null) {
      // With an index, the new object is inserted at that position, so later outputs shift by one.
      // The elvis operator falls back to appending.
      array.insertObject(indexOfDisplay) ?: array.addObject()
    }
    else {
      array.addObject()
    }
    output.apply {
      putObject("data")
      putObject("metadata")
      put("output_type", "display_data")
    }
    return JupyterDisplayDataOutput(output, this)
  }

  /**
   * The raw "output_type" string is mapped to the enum by its value.
   */
  override fun getOutputType(json: ObjectNode): JupyterOutputType = JupyterOutputType.byValue(json.get("output_type").asText())

  private const val CELL_EXECUTION_COUNT_FIELD_NAME = "execution_count"
}
