/*
 * Presents a v3 notebook output object as a container keyed by MIME type. In v3, payloads are
 * sibling fields named by short data types such as "png" or "html". Init builds lookups in both
 * directions. Reads, writes and the v4 conversion then map MIME types to those names or back, and
 * treat any name containing a slash as already being a MIME type.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v3

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.jupyter.core.jupyter.nbformat.textPlain
import com.intellij.jupyter.core.jupyter.nbformat.schema.DisplayDataContainerBase

/**
 * Fields of the output object that are not payloads; every other field counts as data.
 */
private val knownProperties = setOf(
  "metadata", "output_type", "prompt_number"
)

class V3DisplayDataContainer(
  override val json: ObjectNode,
) : DisplayDataContainerBase(), DisplayDataContainer {
  private val dataTypeToMimeType: Map<String, String>

  private val mimeTypeToDataType: Map<String, String>

  override val size: Int

  init {
    // v3 data type name to its mime types; the first mime type is the canonical one
    val mappings = listOf(
      "text" to listOf("text/plain"),
      "latex" to listOf("application/x-tex"),
      "png" to listOf("image/png"),
      "jpeg" to listOf("image/jpeg"),
      "svg" to listOf("image/svg+xml"),
      "html" to listOf("text/html"),
      "pdf" to listOf("application/pdf"),
      "javascript" to listOf("text/javascript", "application/javascript"),
      "json" to listOf("application/json"),
    )
    // Only the first MIME type of each data type is kept, so "javascript" maps to
    // "text/javascript".
    dataTypeToMimeType = mappings.associate { (type, mime) -> type to mime.first() }
    // Both javascript MIME types map back to "javascript", so either one finds the same field.
    mimeTypeToDataType = mappings.flatMap { (type, mime) -> mime.map { it to type } }.toMap()
    // size is computed once here, so later setAsJsonNode calls do not change it.
    size = dataFields().count()
  }

  override fun getAsMultiline(mimeType: String): List<String>? = getNode(mimeType)?.let { getMultiline(it) }

  override fun getAsJsonNode(mimeType: String): JsonNode? = getNode(mimeType)

  override fun setAsJsonNode(mimeType: String, value: JsonNode?) {
    val name = getNameToUpdate(mimeType)
    if (value != null) json.set<JsonNode>(name, value)
    else json.remove(name)
  }

  // Checks the MIME type as a field name first, then its v3 data type name, so "image/png" also
  // finds a "png" field.
  override fun has(mimeType: String): Boolean = json.has(mimeType) || mimeTypeToDataType[mimeType]?.let { json.has(it) } ?: false

  private fun getNode(mimeType: String): JsonNode? = json.get(mimeType) ?: mimeTypeToDataType[mimeType]?.let { json.get(it) }

  // Writes into an existing v3-named field if there is one, otherwise under the MIME type itself:
  // "image/png" updates "png" only when "png" already exists.
  private fun getNameToUpdate(mimeType: String): String = when {
    mimeTypeToDataType[mimeType]?.let { json.has(it) } == true -> mimeTypeToDataType[mimeType]!!
    else -> mimeType
  }

  private fun dataFields(): Sequence<String> {
    return json.fieldNames().asSequence().filterNot { knownProperties.contains(it) }
  }

  // Short names with no mapping, such as an unknown "foo", are dropped from the list.
  override val items: Iterable<String> get() {
    return json.fieldNames().asSequence()
      .filterNot { knownProperties.contains(it) }
      .mapNotNull { if (it.contains("/")) it else toMimeType(it) }.toList()
  }

  override val textPlain: String? get() = json.textPlain

  // Builds a new object keyed by MIME type; data fields whose short names are unknown are skipped
  // by the continue.
  override fun toV4Json(): ObjectNode {
    val result = jackson.createObjectNode()
    for (field in dataFields()) {
      result.set<JsonNode>(toMimeType(field) ?: continue, json.get(field))
    }
    return result
  }

  private fun toMimeType(dataType: String) = if (!dataType.contains("/")) dataTypeToMimeType[dataType] else dataType
}
