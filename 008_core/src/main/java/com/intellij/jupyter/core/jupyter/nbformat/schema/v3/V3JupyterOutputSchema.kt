/*
 * Reads and creates output entries in the version 3 notebook format. Here error outputs are tagged
 * pyerr and execute results pyout, the execution count is stored as prompt_number, and a stream's
 * name sits under the stream key. Each create method adds a fresh object to the caller's outputs
 * array, fills in its type fields, and wraps that same node in an output object bound to this
 * schema. Later edits through the wrapper therefore change the array directly. getOutputType maps
 * the tags back to the shared enum.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v3

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterExecuteResultOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputType
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterOutputSchemaBase

object V3JupyterOutputSchema : JupyterOutputSchemaBase() {
  override fun getErrorOutputType() = "pyerr"

  private const val CELL_EXECUTION_COUNT_FIELD_NAME = "prompt_number"


  override fun getStreamOutputName(json: ObjectNode): String = json["stream"].asText()

  override fun getDisplayDataOutputData(json: ObjectNode): DisplayDataContainer = V3DisplayDataContainer(json)

  override fun getExecutionCount(json: ObjectNode): Int = json[CELL_EXECUTION_COUNT_FIELD_NAME].asInt()

  override fun createStreamOutput(array: ArrayNode, name: String, text: List<String>): JupyterStreamOutput {
    val json = array.addObject().apply {
      put("output_type", "stream")
      put("stream", name)
      // Text is stored as an array with one TextNode per list entry, keeping the line split
      // exactly as the caller passed it.
      val node = putArray("text")
      node.addAll(text.map { TextNode(it) })
    }

    return JupyterStreamOutput(json, this)
  }

  override fun createExecuteResultOutput(root: ArrayNode, executionCount: Int): JupyterExecuteResultOutput {
    val json = root.addObject().apply {
      putObject("metadata")
      put("output_type", "pyout")
      put(CELL_EXECUTION_COUNT_FIELD_NAME, executionCount)
    }

    return JupyterExecuteResultOutput(json, this)
  }

  override fun createDisplayDataOutput(array: ArrayNode, indexOfDisplay: Int?): JupyterDisplayDataOutput {
    // Insert at the requested position when given, otherwise append.
    val json: ObjectNode = if (indexOfDisplay != null) {
      array.insertObject(indexOfDisplay) ?: array.addObject()
    }
    else {
      array.addObject()
    }

    json.putObject("metadata")
    json.put("output_type", "display_data")

    return JupyterDisplayDataOutput(json, this)
  }

  /**
   * Any tag outside the four known ones throws IllegalStateException through error(). A missing
   * output_type reports "Unsupported type null", and a version 4 tag such as "error" is rejected
   * the same way.
   */
  override fun getOutputType(json: ObjectNode): JupyterOutputType {
    val type = json["output_type"]?.asText()
    return when (type) {
      "stream" -> JupyterOutputType.STREAM
      "pyerr" -> JupyterOutputType.ERROR
      "pyout" -> JupyterOutputType.EXECUTE_RESULT
      "display_data" -> JupyterOutputType.DISPLAY_DATA
      else -> error("Unsupported type $type")
    }
  }
}
