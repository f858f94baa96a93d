/*
 * Turns notebook JSON values stored either as one string or as an array of strings into lists of
 * text, and copies display data into another container one item at a time through the JSON
 * accessors.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer

abstract class DisplayDataContainerBase : DisplayDataContainer {
  /**
   * A missing field, or any node other than a string or an array (a number or an object, say),
   * yields null; each element of an array is converted to text.
   */
  protected fun getMultiline(json: ObjectNode, name: String): List<String>? {
    return when (val jsonNode = json.get(name)) {
      is TextNode -> listOf(jsonNode.asText())
      is ArrayNode -> jsonNode.map { it.asText() }
      else -> null
    }
  }

  protected fun getMultiline(jsonNode: JsonNode): List<String>? {
    return when (jsonNode) {
      is TextNode -> listOf(jsonNode.asText())
      is ArrayNode -> jsonNode.map { it.asText() }
      else -> null
    }
  }

  override fun copyTo(data: DisplayDataContainer) {
    for (item in items) {
      data.setAsJsonNode(item, getAsJsonNode(item))
    }
  }
}
