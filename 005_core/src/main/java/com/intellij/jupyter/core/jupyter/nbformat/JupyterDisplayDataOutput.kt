/*
 * Represents a display_data output over its JSON node, reading data and metadata through the
 * output schema on each access. The display id is kept in the node's transient object rather than
 * among the schema's output fields. fromMessage builds one from a kernel message, and copyTo
 * recreates it in another outputs list at the given position.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.getTransientObject
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.getDisplayId
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema
import com.intellij.jupyter.core.setTransientObject

open class JupyterDisplayDataOutput(json: ObjectNode, outputSchema: JupyterOutputSchema) : JupyterOutputBase(json, outputSchema) {
  val data: DisplayDataContainer
    get() = schema.getDisplayDataOutputData(root)

  val metadata: JupyterMetadata
    get() = schema.getMetadata(root)

  var displayId: String?
    get() = json.getTransientObject()?.get("display_id")?.asText()
    set(value) {
      // Does nothing when the node has no transient object, so the id is then not kept.
      json.getTransientObject()?.put("display_id", value)
    }

  override val textForCopy: String?
    get() = data.textPlain

  override fun copyTo(outputs: JupyterOutputs, indexOfDisplay: Int?) =
    outputs.createDisplayDataOutput(indexOfDisplay) {
      data.copyTo(it.data)
      metadata.copyTo(it.metadata)
      // Hands the source's transient object, which holds the display id, to the copy.
      it.root.setTransientObject(root.getTransientObject())
    }

  companion object {
    fun fromMessage(message: JupyterMessage): JupyterDisplayDataOutput {
      val output = message.createDisplayDataJson()
      return JupyterDisplayDataOutput(output, V4JupyterOutputSchema).apply {
        displayId = message.getDisplayId()
      }
    }
  }
}
