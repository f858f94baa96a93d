/*
 * Wraps a received Jupyter message so that the kernel execution state can be read from its
 * content.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

class JupyterStatusMessage(jupyterMessage: JupyterMessage) : JupyterMessage by jupyterMessage {
  /**
   * The value is parsed again on every access and is not cached.
   */
  val executionState: JupyterExecutionState
    get() = JupyterExecutionState.byValue(messageContent.get("execution_state").asText())
}
