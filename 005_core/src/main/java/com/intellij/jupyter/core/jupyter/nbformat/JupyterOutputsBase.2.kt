package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.editor.outputs.util.elementToString

private const val DATA_KEY = "data"

private val KEYS_FOR_TEXT_TO_ARRAY_CONVERSION = setOf(MimeType.TEXT_HTML.mimeType, MimeType.TEXT_PLAIN.mimeType)

internal fun ObjectNode.setOutputType(message: JupyterMessage) {
  val messageType = message.header.messageType
  // An update_display_data message is stored as display_data, since the saved output only records
  // display data.
  val correctMessageType =
    if (messageType == JupyterMessageType.UPDATE_DISPLAY_DATA) {
      JupyterMessageType.DISPLAY_DATA
    }
    else {
      messageType
    }
  put("output_type", correctMessageType.value)
}

fun getIntrospectionInfo(message: JupyterMessage): String? {
  val payload = message.messageContent["payload"]
  val payloadArray = payload as? ArrayNode ?: return null

  // Only the first payload entry that has a "source" decides; a missing source or array returns
  // null.
  val hasSourcePage = payloadArray.filterIsInstance<ObjectNode>().mapNotNull { it["source"] }.firstOrNull()?.let {
    // Compares the JSON form, so only the string "page" matches, with its quotes included.
    it.toString() == "\"page\""
  } ?: return null
  if (!hasSourcePage) return null

  return payloadArray
      .filterIsInstance<ObjectNode>()
      .mapNotNull { it[DATA_KEY] }
      .map { it[MimeType.TEXT_PLAIN.mimeType] }
      .joinToString { it.toString() }
}

internal fun addMessageContentToArray(message: JupyterMessage, arrayToPut: ArrayNode) {
  val messageContent = message.messageContent["text"].asText()
  NewLineProcessor(arrayToPut, messageContent ?: return)
}

internal fun JupyterMessage.createDisplayDataJson(): ObjectNode {
  val messageContent = this.messageContent
  return jackson.createObjectNode().also {
    it[DATA_KEY] = convertTextsToArray(messageContent[DATA_KEY])
    it["metadata"] = messageContent["metadata"]
    it.setOutputType(this)
  }
}

/**
 * A non-object "data" value becomes null, leaving "data" null in the output.
 */
private fun convertTextsToArray(json: JsonNode): ObjectNode? {
  return (json as? ObjectNode)?.let {
    it.transformValues { key, oldValue ->
      if (KEYS_FOR_TEXT_TO_ARRAY_CONVERSION.contains(key)
          && oldValue is TextNode) {
        oldValue.createArrayNodeFromText()
      }
      else {
        oldValue
      }
    }
  }
}

/**
 * Builds a new node in the original key order and leaves this node unmodified.
 */
private fun ObjectNode.transformValues(transformer: (String, JsonNode) -> JsonNode): ObjectNode {
  val originalNode = this
  val copy = jackson.createObjectNode()
  for ((key, oldValue) in originalNode.fields()) {
    copy.replace(key, transformer(key, oldValue))
  }
  return copy
}

private fun TextNode.createArrayNodeFromText(): ArrayNode {
  val decodedHtml = this.asText()
  val arrayNode = jackson.createArrayNode()
  for (line in decodedHtml.linesSequence()) {
    arrayNode.add(TextNode(line))
  }
  return arrayNode
}

/**
 * Splits after each '\n' and keeps it, so "a\nb" gives ["a\n", "b"] and "a\n" gives ["a\n"]. An
 * empty string yields no lines, and no empty trailing element is emitted.
 */
private fun String.linesSequence() = sequence {
  var lastNewLineIndex = -1
  for (i in indices) {
    if (this@linesSequence[i] == '\n' || i == this@linesSequence.lastIndex) {
      yield(substring(lastNewLineIndex + 1, i + 1))
      lastNewLineIndex = i
    }
  }
}

private fun ObjectNode.keyAsText(key: String): String? {
  val textNode = this[key]
  return if (textNode == null) {
    null
  }
  else {
    textNode.elementToString()
  }
}

val ObjectNode.textHtml: String? get() = keyAsText(MimeType.TEXT_HTML.mimeType)

val ObjectNode.imagePng: String? get() = keyAsText(MimeType.IMAGE_PNG.mimeType)

val ObjectNode.textPlain: String? get() = keyAsText(MimeType.TEXT_PLAIN.mimeType)
