/*
 * Models a notebook stream output whose name and text lines are read from a backing JSON object
 * through an output schema. Instances come from a kernel message, from plain text or from existing
 * JSON, and appendString adds more text to the backing "text" array.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema

@Suppress("EqualsOrHashCode")
class JupyterStreamOutput(json: ObjectNode, outputSchema: JupyterOutputSchema) : JupyterOutputBase(json, outputSchema) {
  val name: String = outputSchema.getStreamOutputName(json)

  val text: List<String> = outputSchema.getStreamOutputText(json)

  /**
   * Pieces are joined with an empty separator, so any line breaks must already be inside the
   * pieces.
   */
  override val textForCopy: String get() = text.joinToString(separator = "")

  override fun copyTo(outputs: JupyterOutputs, indexOfDisplay: Int?): NotebookEvent.OutputCreated {
    return outputs.createStreamOutput(name, text)
  }

  companion object {
    /**
     * Builds v4-shaped JSON by taking "name" from the message content and filling "text" from the
     * message.
     */
    fun fromMessage(message: JupyterMessage): JupyterStreamOutput {
      val json = jackson.createObjectNode().also { outputJson ->
        outputJson.put("name", message.messageContent["name"].asText())

        outputJson.setOutputType(message)

        val textArray = outputJson.putArray("text")
        addMessageContentToArray(message, textArray)
      }
      return JupyterStreamOutput(json, V4JupyterOutputSchema)
    }

    /**
     * A missing name falls back to "placeholder", and the output type is always stream.
     */
    fun fromText(text: String, name: String? = null): JupyterStreamOutput {
      val json = jackson.createObjectNode().also { outputJson ->
        outputJson.put("name", name ?: "placeholder")
        outputJson.put("output_type", JupyterMessageType.STREAM.value)

        val textArray = outputJson.putArray("text")
        NewLineProcessor(textArray, text)
      }
      return JupyterStreamOutput(json, V4JupyterOutputSchema)
    }
  }

  /**
   * Writes into the root "text" array, expecting it to be an ArrayNode.
   */
  fun appendString(message: String) {
    NewLineProcessor(root["text"] as ArrayNode, message)
  }
}
