/*
 * Maps a debug event message to a kernel execution state. The events "terminated" and "exited"
 * give IDLE, and any other event text gives BUSY.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

internal class JupyterDebugStatusMessage(jupyterMessage: JupyterMessage) : JupyterMessage by jupyterMessage {
  companion object {
    // Debug events after which the kernel is considered idle
    private val idleStatuses = setOf("terminated", "exited")
  }

  val executionState: JupyterExecutionState
    get() {
      val state = messageContent["event"].asText()
      return if (state in idleStatuses) {
        JupyterExecutionState.IDLE
      }
      else {
        JupyterExecutionState.BUSY
      }
    }
}
