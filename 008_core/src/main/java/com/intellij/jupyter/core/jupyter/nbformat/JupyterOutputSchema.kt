/*
 * Version-specific layer that reads output fields out of raw JSON objects and builds new outputs
 * inside a JSON array.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode

interface JupyterOutputSchema {
  fun getStreamOutputName(json: ObjectNode): String
  fun getStreamOutputText(json: ObjectNode): List<String>
  fun getDisplayDataOutputData(json: ObjectNode): DisplayDataContainer
  fun getOutputType(json: ObjectNode): JupyterOutputType
  /**
   * Returns a plain Int, so a missing count can't be reported as null.
   */
  fun getExecutionCount(json: ObjectNode): Int
  fun getMetadata(json: ObjectNode): JupyterMetadata

  /**
   * Each create method receives the JSON array that is meant to hold the new output.
   */
  fun createErrorOutput(array: ArrayNode, ename: String, evalue: String, traceback: List<String>): JupyterErrorOutput
  fun createStreamOutput(array: ArrayNode, name: String, text: List<String>): JupyterStreamOutput
  /**
   * indexOfDisplay is nullable, so callers may pass no display position.
   */
  fun createDisplayDataOutput(array: ArrayNode, indexOfDisplay: Int?): JupyterDisplayDataOutput
  fun createExecuteResultOutput(root: ArrayNode, executionCount: Int): JupyterExecuteResultOutput
}
