/*
 * Gives shared access to the JSON of a single output: its stream text, its metadata and the
 * creation of error outputs. Subclasses supply the output_type value that is written for errors.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputSchema

abstract class JupyterOutputSchemaBase : JupyterOutputSchema {
  protected abstract val errorOutputType: String

  /**
   * Assumes "text" is present; a missing field fails here, and a plain string is read as one piece.
   */
  override fun getStreamOutputText(json: ObjectNode): List<String> = json.get("text").let { text ->
    if (text.isTextual) listOf(text.asText()) else text.map { it.asText() }
  }

  override fun getMetadata(json: ObjectNode): JupyterMetadata = JupyterMetadata(json, "metadata", true)

  /**
   * Appends a new object to the array, fills in the error fields and the traceback lines, and
   * wraps the object in a JupyterErrorOutput that uses this schema.
   */
  override fun createErrorOutput(array: ArrayNode, ename: String, evalue: String, traceback: List<String>): JupyterErrorOutput = array.addObject().let {
    it.put("ename", ename)
    it.put("evalue", evalue)
    it.put("output_type", errorOutputType)
    val arrayNode = it.putArray("traceback")
    arrayNode.addAll(traceback.map { TextNode(it) })
    JupyterErrorOutput(it, this)
  }
}
