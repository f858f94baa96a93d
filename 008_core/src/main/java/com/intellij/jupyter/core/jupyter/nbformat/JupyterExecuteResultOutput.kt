/*
 * Extends display-data output with an execution count, which the schema reads once when the object
 * is built. Copying creates an execute-result output that carries that count, then fills its data
 * and metadata from this one through the private overload.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema

/**
 * This class handles the representation of one of the JSON structures: `execute_result` (jupyter messages), `execute_result` (nbformat).
 */
class JupyterExecuteResultOutput(
  json: ObjectNode,
  outputSchema: JupyterOutputSchema
) : JupyterDisplayDataOutput(json, outputSchema) {

  val executionCount: Int = outputSchema.getExecutionCount(json)

  override fun copyTo(outputs: JupyterOutputs, indexOfDisplay: Int?): NotebookEvent.OutputCreated =
    outputs.createExecuteResultOutput(executionCount, this::copyTo)

  private fun copyTo(output: JupyterExecuteResultOutput) {
    data.copyTo(output.data)
    metadata.copyTo(output.metadata)
  }

  companion object {
    private const val EXECUTION_COUNT_KEY = "execution_count"

    fun fromMessage(message: JupyterMessage): JupyterExecuteResultOutput {
      val json = message.createDisplayDataJson()
      // The count is taken from the message content and stored as a long on the display-data JSON;
      // the schema then reads it back as an Int.
      json.put(EXECUTION_COUNT_KEY, message.messageContent["execution_count"].asLong())
      return JupyterExecuteResultOutput(
        json,
        V4JupyterOutputSchema
      )
    }
  }
}
