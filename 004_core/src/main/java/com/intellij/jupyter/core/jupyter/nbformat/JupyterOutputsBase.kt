/*
 * Keeps a cell's outputs as a Jackson array of output objects and turns kernel messages into
 * changes to that array, each change returned as a NotebookEvent. Outputs are read back as fresh
 * JupyterOutput wrappers built from the array on every access, and a schema decides how each
 * object is created and typed. update merges stream text into the last matching stream output,
 * replaces display outputs on update_display_data and adds the rest. clear, replaceOutputs and
 * copy work on the whole array. Top-level helpers build display_data JSON from messages, splitting
 * HTML and plain text into newline-terminated line arrays, and read mime values back.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.getDisplayId
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputType.DISPLAY_DATA
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputType.ERROR
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputType.EXECUTE_RESULT
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputType.STREAM
import com.intellij.jupyter.core.jupyter.nbformat.NotebookEvent.OutputCreated
import com.intellij.jupyter.core.jupyter.nbformat.NotebookEvent.OutputRemoved
import com.intellij.jupyter.core.jupyter.nbformat.NotebookEvent.OutputUpdated
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.toV4Json
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.jupyter.editor.outputs.util.elementToString

/**
 * root is the backing store that every read, update and create call works on; wrappers from
 * fromOutput hold nodes of root itself.
 */
internal class JupyterOutputsBase(
  private val root: ArrayNode = jackson.createArrayNode(),
  private val schema: JupyterOutputSchema
) : JupyterOutputs {
  override val json: ArrayNode
    get() = toV4Json()

  /**
   * Rebuilt on each read and skipping non-object elements, so take one snapshot when indexing
   * several times, as clear does.
   */
  override val outputs: List<JupyterOutput>
    get() = root.asSequence()
      .filterIsInstance<ObjectNode>()
      .map { fromOutput(it, schema) }.toList()

  /**
   * Returns events in the order the changes were made; a message type that fromMessage does not
   * map yields an empty list.
   */
  override fun update(message: JupyterMessage): List<NotebookEvent> {
    val events = mutableListOf<NotebookEvent>()
    when(message.header.messageType) {
      JupyterMessageType.STREAM -> {
        events.add(updateStreamOutput(message))
      }
      JupyterMessageType.UPDATE_DISPLAY_DATA -> {
        val output = fromMessage(message) ?: return events
        val displayId = message.getDisplayId()
        // Replace the display output with the same display id, or the last display output when there is no id
        val indexOfDisplay =
          if (displayId != null) {
            outputs.indexOfLast { it is JupyterDisplayDataOutput && it.displayId == displayId }
          } else {
            outputs.indexOfLast { it.outputType == JupyterOutputType.DISPLAY_DATA }
          }
        // The old node is removed first and its index passed to copyTo: with outputs [stream,
        // display a, display b], an update for a removes index 1 and passes 1. With no match the
        // update is added like a fresh display_data.
        if (indexOfDisplay >= 0) {
          root.remove(indexOfDisplay)
          events += output.copyTo(this, indexOfDisplay)
        } else events += output.copyTo(this, null)
      }
      else -> {
        // Execute results, display data and errors become new outputs through copyTo with no
        // target index.
        fromMessage(message)?.copyTo(this, null)?.let {
          events.add(it)
        }
      }
    }

    return events
  }


  /**
   * Copies every output into the other container in list order, leaving this one unchanged, and
   * reports one OutputCreated per output.
   */
  override fun copyTo(outputs: JupyterOutputs): List<NotebookEvent.OutputCreated> = this.outputs.map { it.copyTo(outputs, null) }

  override fun clear(): List<NotebookEvent> {
    // The snapshot is taken before removal so each OutputRemoved carries the removed output and
    // its former index.
    val outputs = this.outputs
    root.removeAll()

    return outputs.mapIndexed { index, jupyterOutput -> OutputRemoved(index, jupyterOutput) }
  }

  /**
   * Each create method has the schema build the output against root and wraps the result in an
   * OutputCreated event.
   */
  override fun createErrorOutput(ename: String, evalue: String, traceback: List<String>) = OutputCreated(
    schema.createErrorOutput(root, ename, evalue, traceback)
  )

  override fun createStreamOutput(name: String, text: List<String>): NotebookEvent.OutputCreated = OutputCreated(
    schema.createStreamOutput(root, name, text)
  )

  /**
   * init fills the new output before the event is built; indexOfDisplay goes to the schema, as
   * update does when replacing a display.
   */
  override fun createDisplayDataOutput(indexOfDisplay: Int?, init: (JupyterDisplayDataOutput) -> Unit) = OutputCreated(
    schema.createDisplayDataOutput(root, indexOfDisplay).also(init)
  )

  override fun createExecuteResultOutput(executionCount: Int,
                                         init: (JupyterExecuteResultOutput) -> Unit) = OutputCreated(
    schema.createExecuteResultOutput(root, executionCount).also(init)
  )


  /**
   * Removal events come first, then one creation per new output in list order, so listeners can
   * replay them in sequence.
   */
  override fun replaceOutputs(outputs: List<JupyterOutput>): List<NotebookEvent> {
    val events = mutableListOf<NotebookEvent>()
    events.addAll(clear())
    events.addAll(outputs.map { it.copyTo(this, null) })
    return events
  }

  /**
   * Deep copy, so edits to the copy never reach this container's JSON; the schema is shared.
   */
  override fun copy(): JupyterOutputs {
    val node = root.deepCopy()
    return JupyterOutputsBase(node, schema)
  }

  /**
   * Consecutive chunks of the same stream merge: stdout "a" then stdout "b" give one output with
   * "b" appended, and events OutputCreated then OutputUpdated(0). A stderr chunk in between starts
   * a new output.
   */
  private fun updateStreamOutput(message: JupyterMessage): NotebookEvent {
    val stream = message.messageContent["name"].asText()
    val text = message.messageContent["text"].asText()
    val lastOutput = outputs.lastOrNull()
    val event: NotebookEvent
    when {
      lastOutput is JupyterStreamOutput && lastOutput.name == stream -> {
        lastOutput.appendString(text)
        // outputs is rebuilt here, but lastIndex still points at the output just appended to.
        event = OutputUpdated(outputs.lastIndex, lastOutput)
      }
      else -> {
        event = JupyterStreamOutput.fromMessage(message).copyTo(this, null)
      }
    }
    return event
  }

  companion object {
    /**
     * update_display_data reuses the display_data parser; any type without an output form gives
     * null.
     */
    fun fromMessage(message: JupyterMessage): JupyterOutput? {
      val output =  when (message.header.messageType) {
        JupyterMessageType.STREAM -> JupyterStreamOutput.fromMessage(message)
        JupyterMessageType.EXECUTE_RESULT -> JupyterExecuteResultOutput.fromMessage(message)
        JupyterMessageType.DISPLAY_DATA -> JupyterDisplayDataOutput.fromMessage(message)
        JupyterMessageType.UPDATE_DISPLAY_DATA -> JupyterDisplayDataOutput.fromMessage(message)
        JupyterMessageType.ERROR -> JupyterErrorOutput.fromMessage(message)
        else -> null
      }
      return output
    }

    /**
     * The when covers the four output types the schema can report.
     */
    internal fun fromOutput(json: ObjectNode, schema: JupyterOutputSchema): JupyterOutput {
      val type = schema.getOutputType(json)
      return when (type) {
        STREAM -> JupyterStreamOutput(json, schema)
        EXECUTE_RESULT -> JupyterExecuteResultOutput(json, schema)
        DISPLAY_DATA -> JupyterDisplayDataOutput(json, schema)
        ERROR -> JupyterErrorOutput(json, schema)
      }
    }
  }
}

private const val DATA_KEY = "data"

private val KEYS_FOR_TEXT_TO_ARRAY_CONVERSION = setOf(MimeType.TEXT_HTML.mimeType, MimeType.TEXT_PLAIN.mimeType)

/**
 * nbformat has no update_display_data output type, so such messages are stored as display_data.
 */
internal fun ObjectNode.setOutputType(message: JupyterMessage) {
  val messageType = message.header.messageType
  val correctMessageType =
    if (messageType == JupyterMessageType.UPDATE_DISPLAY_DATA) {
      JupyterMessageType.DISPLAY_DATA
    }
    else {
      messageType
    }
  put("output_type", correctMessageType.value)
}

/**
 * Returns text only when the first payload entry with a source field has the source "page";
 * otherwise, or when payload is not an array, null. The text/plain values of the entries' data are
 * joined with ", " as JSON text, so strings keep their quotes.
 */
fun getIntrospectionInfo(message: JupyterMessage): String? {
  val payload = message.messageContent["payload"]
  val payloadArray = payload as? ArrayNode ?: return null

  val hasSourcePage = payloadArray.filterIsInstance<ObjectNode>().mapNotNull { it["source"] }.firstOrNull()?.let {
    // Compares serialized JSON, so only a text node holding page matches.
    it.toString() == "\"page\""
  } ?: return null
  if (!hasSourcePage) return null

  return payloadArray
      .filterIsInstance<ObjectNode>()
      .mapNotNull { it[DATA_KEY] }
      .map { it[MimeType.TEXT_PLAIN.mimeType] }
      .joinToString { it.toString() }
}

/**
 * If the message has no text field the array is left untouched.
 */
internal fun addMessageContentToArray(message: JupyterMessage, arrayToPut: ArrayNode) {
  val messageContent = message.messageContent["text"]?.asText()
  NewLineProcessor(arrayToPut, messageContent ?: return)
}

/**
 * Builds a new display_data object: HTML and plain text become line arrays, metadata is set as
 * received, and update messages are typed as display_data.
 */
internal fun JupyterMessage.createDisplayDataJson(): ObjectNode {
  val messageContent = this.messageContent
  return jackson.createObjectNode().also {
    it.set<JsonNode>(DATA_KEY, convertTextsToArray(messageContent[DATA_KEY]))
    it.set<JsonNode>("metadata", messageContent["metadata"])
    it.setOutputType(this)
  }
}

/**
 * Returns null when data is not a JSON object; only string values under text/html and text/plain
 * are split, and other entries such as images pass through.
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
 * Writes into a new node in the source's field order, leaving the message content unmodified.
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
 * Each yielded line keeps its trailing newline: "a\nb" gives "a\n" and "b", "a\n" gives just
 * "a\n", and an empty string gives nothing, so empty text becomes an empty array.
 */
private fun String.linesSequence() = sequence {
  var lastNewLineIndex = -1
  for (i in indices) {
    // The last character closes the final line even without a newline; when it is itself a newline
    // the combined check yields only once.
    if (this@linesSequence[i] == '\n' || i == this@linesSequence.lastIndex) {
      yield(substring(lastNewLineIndex + 1, i + 1))
      lastNewLineIndex = i
    }
  }
}

/**
 * Null only when the key is absent; any present value is converted by elementToString.
 */
private fun ObjectNode.keyAsText(key: String): String? {
  val textNode = this[key]
  return if (textNode == null) {
    null
  }
  else {
    elementToString(textNode)
  }
}

/**
 * These read entries of a mime bundle object as strings, null when the mime type is absent.
 */
val ObjectNode.textHtml: String? get() = keyAsText(MimeType.TEXT_HTML.mimeType)

val ObjectNode.imagePng: String? get() = keyAsText(MimeType.IMAGE_PNG.mimeType)

val ObjectNode.textPlain: String? get() = keyAsText(MimeType.TEXT_PLAIN.mimeType)
