/*
 * Declares display data keyed by MIME type, readable as lines, strings or JSON, exportable as
 * nbformat v4 JSON and copyable into another container.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

interface DisplayDataContainer {
	fun getAsMultiline(mimeType: String): List<String>?
	fun getAsString(mimeType: String): String? = getAsMultiline(mimeType)?.joinToString("\n")

	fun getAsJsonNode(mimeType: String): JsonNode?
	fun setAsJsonNode(mimeType: String, value: JsonNode?)

	fun has(mimeType: String): Boolean
	val size: Int

	val items: Iterable<String>

	fun toV4Json(): ObjectNode
	fun copyTo(data: DisplayDataContainer)

	val textPlain: String?

	val json: ObjectNode
}
