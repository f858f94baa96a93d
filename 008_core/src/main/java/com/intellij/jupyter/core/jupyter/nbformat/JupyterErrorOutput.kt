/*
 * Holds an error output as a JSON object and reads its name, value and traceback into plain fields
 * once, when the object is built. Copying into another outputs collection rebuilds the error from
 * those fields, and the copy text joins the traceback lines with newlines. Messages are converted
 * by building a new object node from the message content.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema

/**
 * This class handles the representation of one of the JSON structures: `error` (jupyter messages), `error` (nbformat).
 */
class JupyterErrorOutput(
  json: ObjectNode,
  outputSchema: JupyterOutputSchema
) : JupyterOutputBase(json, outputSchema) {

  val ename: String = json["ename"].asText()
  val evalue: String = json["evalue"].asText()
  /**
   * Each traceback element is read as text, and an empty array gives an empty list.
   */
  val traceback: List<String> = json["traceback"].map { it.asText() }

  override val textForCopy: String get() = traceback.joinToString("\n")

  override fun copyTo(outputs: JupyterOutputs, indexOfDisplay: Int?): NotebookEvent.OutputCreated =
    outputs.createErrorOutput(ename, evalue, traceback)

  companion object {
    fun fromMessage(message: JupyterMessage): JupyterErrorOutput {
      val content = message.messageContent
      return JupyterErrorOutput(
        jackson.createObjectNode().apply {
          put("ename", content["ename"].asText())
          put("evalue", content["evalue"].asText())
          setOutputType(message)
          set<JsonNode>("traceback", content["traceback"])
        },
        V4JupyterOutputSchema
      )
    }
  }
}
