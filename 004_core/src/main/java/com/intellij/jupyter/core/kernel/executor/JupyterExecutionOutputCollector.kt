/*
 * Holds the outputs of one kernel execution in a V4-schema output list, merging every
 * output-update and display-data message into it in the order the callback receives them.
 */
package com.intellij.jupyter.core.kernel.executor

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema

class JupyterExecutionOutputCollector : JupyterTaskBaseCallback() {

  val output: JupyterOutputs = JupyterOutputsBase(
    schema = V4JupyterOutputSchema
  )

  override fun onUpdateOutput(message: JupyterMessage) {
    output.update(message)
  }

  override fun onDisplayData(message: JupyterMessage) {
    output.update(message)
  }
}
