/*
 * Provides output-schema behaviour shared by subclasses: reading stream text, wrapping the
 * "metadata" field, and appending error outputs to an output array. Subclasses supply only the
 * output_type string written into new error entries.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputSchema

abstract class JupyterOutputSchemaBase : JupyterOutputSchema {
  protected abstract fun getErrorOutputType(): String

  /**
   * The "text" field may be a single string or an array of strings, and both come back as a list:
   * "a\nb" gives one element, while ["a\n","b"] gives two.
   */
  override fun getStreamOutputText(json: ObjectNode): List<String> = json.get("text").let { text ->
    if (text.isTextual) listOf(text.asText()) else text.map { it.asText() }
  }

  override fun getMetadata(json: ObjectNode): JupyterMetadata = JupyterMetadata(json, "metadata", true)

  /**
   * Appends a new object to the given array and returns it wrapped, so the caller's array is
   * changed in place.
   */
  override fun createErrorOutput(array: ArrayNode, ename: String, evalue: String, traceback: List<String>): JupyterErrorOutput {
    return array.addObject().apply {
      put("ename", ename)
      put("evalue", evalue)
      put("output_type", getErrorOutputType())
      putArray("traceback").addAll(traceback.map { TextNode(it) })
    }.let { JupyterErrorOutput(it, this) }
  }
}
