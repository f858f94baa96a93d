/*
 * Wraps a Jackson object node that holds display output, and reads its data and metadata through
 * the supplied schema each time they are accessed. Copying into another outputs collection creates
 * a new display-data output and fills its data and metadata from this one. Messages become
 * instances through the v4 schema.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema

/**
 * This class handles the representation of one of the JSON structures: `display_data` (jupyter messages), `display_data` (nbformat), `execute_result` (jupyter messages), `execute_result` (nbformat).
 */
open class JupyterDisplayDataOutput(
  json: ObjectNode,
  outputSchema: JupyterOutputSchema
) : JupyterOutputBase(json, outputSchema) {

  val data: DisplayDataContainer
    get() = schema.getDisplayDataOutputData(root)

  val metadata: JupyterMetadata
    get() = schema.getMetadata(root)

  override val textForCopy: String? get() = data.textPlain

  /**
   * The data and metadata are copied inside the creation callback, so they land on the new output;
   * indexOfDisplay is passed on unchanged.
   */
  override fun copyTo(outputs: JupyterOutputs, indexOfDisplay: Int?): NotebookEvent.OutputCreated {
    return outputs.createDisplayDataOutput(indexOfDisplay) { output ->
      data.copyTo(output.data)
      metadata.copyTo(output.metadata)
    }
  }

  companion object {
    fun fromMessage(message: JupyterMessage): JupyterDisplayDataOutput {
      return JupyterDisplayDataOutput(
        message.createDisplayDataJson(),
        V4JupyterOutputSchema
      )
    }
  }
}
