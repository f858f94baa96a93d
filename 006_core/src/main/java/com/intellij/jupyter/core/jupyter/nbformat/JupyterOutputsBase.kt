/*
 * Builds the JSON for notebook outputs from Jupyter kernel messages, using Jackson object and
 * array nodes. A display message becomes an object that holds the message's data and metadata plus
 * an output_type. In that data, HTML and plain-text strings are split into arrays of lines. A
 * message's text field is handed to NewLineProcessor together with an existing output array. The
 * accessors at the end read single MIME entries back out of a data object as strings.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.editor.outputs.util.elementToString

/**
 * The output_type is read from the message header, and put overwrites any earlier value.
 */
internal fun ObjectNode.setOutputType(message: JupyterMessage) {
  put("output_type",
      when (message.header.messageType) {
        // Update data is reported as display data.
        JupyterMessageType.UPDATE_DISPLAY_DATA -> JupyterMessageType.DISPLAY_DATA.value
        else -> message.header.messageType.value
      })
}

internal fun addMessageContentToArray(message: JupyterMessage, current: ArrayNode) {
  // A message without a text field returns here and leaves the array untouched.
  val text = message.messageContent["text"]?.asText() ?: return

  NewLineProcessor(current, text)
}

private const val DATA_KEY = "data"

internal fun JupyterMessage.createDisplayDataJson(): ObjectNode {
  val content = messageContent
  val node = jackson.createObjectNode()
  // Only data is rebuilt into a new object, while the metadata node is attached as is.
  node.set<JsonNode>(DATA_KEY, content[DATA_KEY].convertTextsToArray())
  node.set<JsonNode>("metadata", content["metadata"])
  node.setOutputType(this)
  return node
}

private val KEYS_FOR_TEXT_TO_ARRAY_CONVERSION = setOf(MimeType.TEXT_HTML.mimeType, MimeType.TEXT_PLAIN.mimeType)

/**
 * A data value that is not a JSON object yields null, and that null is then stored as the data
 * entry.
 */
private fun JsonNode.convertTextsToArray(): ObjectNode? =
  if (this !is ObjectNode)
    null
  else
    transformValues(this) { key, oldValue ->
      if (key in KEYS_FOR_TEXT_TO_ARRAY_CONVERSION && oldValue is TextNode)
        createArrayNodeFromText(oldValue)
      else
        oldValue
    }

/**
 * Fields are copied into a new object in their original order, each value passed through
 * transformer.
 */
private fun transformValues(originalNode: ObjectNode, transformer: (key: String, value: JsonNode) -> JsonNode?): ObjectNode {
  val node = jackson.createObjectNode()
  val iterator = originalNode.fields()
  while (iterator.hasNext()) {
    val (key, oldValue) = iterator.next()
    node.replace(key, transformer(key, oldValue))
  }
  return node
}

private fun createArrayNodeFromText(value: TextNode): ArrayNode {
  val node = jackson.createArrayNode()
  for (line in linesSequence(value.asText())) {
    node.add(TextNode(line))
  }
  return node
}

// Splits the text into lines, each keeping its trailing line break.
private fun linesSequence(text: String): Sequence<String> = sequence {
  // Each line starts at lastNewLineIndex + 1, so -1 makes the first line start at 0.
  var lastNewLineIndex = -1
  text.forEachIndexed { index, char ->
    if (char == '\n' || index == text.lastIndex) {
      yield(text.substring(lastNewLineIndex + 1, index + 1))
      lastNewLineIndex = index
    }
  }
}

/**
 * Returns null when the key is absent.
 */
private fun ObjectNode.keyAsText(key: String) = this[key]?.elementToString()
internal val ObjectNode.textHtml: String? get() = this.keyAsText(MimeType.TEXT_HTML.mimeType)
internal val ObjectNode.imagePng: String? get() = this.keyAsText(MimeType.IMAGE_PNG.mimeType)
internal val ObjectNode.kotlinDfJson: String? get() = this.keyAsText(MimeType.KOTLIN_DATAFRAME.mimeType)
internal val ObjectNode.textPlain: String? get() = this.keyAsText(MimeType.TEXT_PLAIN.mimeType)
