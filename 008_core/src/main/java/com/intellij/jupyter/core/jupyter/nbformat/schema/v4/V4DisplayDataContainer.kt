/*
 * Exposes the data object of a v4 output as a display-data container keyed by MIME type. It reads
 * and writes the wrapped ObjectNode directly, so every change lands in the notebook JSON.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v4

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.jupyter.core.jupyter.nbformat.textPlain
import com.intellij.jupyter.core.jupyter.nbformat.schema.DisplayDataContainerBase

class V4DisplayDataContainer(override val json: ObjectNode) : DisplayDataContainerBase(), DisplayDataContainer {
  override fun getAsMultiline(mimeType: String): List<String>? {
    return getMultiline(json, mimeType)
  }

  override fun getAsJsonNode(mimeType: String): JsonNode? {
    return json[mimeType]
  }

  /**
   * A null value removes the MIME entry instead of storing a JSON null.
   */
  override fun setAsJsonNode(mimeType: String, value: JsonNode?) {
    if (value != null) {
      json.set(mimeType, value)
    }
    else {
      json.remove(mimeType)
    }
  }

  override fun has(mimeType: String): Boolean {
    return json.has(mimeType)
  }

  override val size: Int get() {
    return json.size()
  }

  override val items: Iterable<String> get() {
    // The field names are copied into a list, so the result does not follow later edits.
    return json.fieldNames().asSequence().toList()
  }

  override val textPlain: String?
    get() = json.textPlain

  /**
   * Returns the wrapped node itself rather than a copy.
   */
  override fun toV4Json(): ObjectNode = json
}
