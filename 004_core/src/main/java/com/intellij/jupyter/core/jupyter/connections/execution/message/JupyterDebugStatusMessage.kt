package com.intellij.jupyter.core.jupyter.connections.execution.message

/**
 * Debug messages carry their own statuses in the "event" field;
 * [executionState] maps them to [JupyterKernelState.IDLE] or [JupyterKernelState.BUSY].
 */
internal class JupyterDebugStatusMessage(message: JupyterMessage) : JupyterMessage by message {
  val executionState: JupyterKernelState
    get() {
      val execution = messageContent["event"].asText()
      // Any event other than "terminated" or "exited", including an unknown one, counts as busy.
      return if (idleStatuses.contains(execution)) {
        JupyterKernelState.IDLE
      }
      else {
        JupyterKernelState.BUSY
      }
    }

  companion object {
    /**
     * Only these two debug events mean the kernel has stopped running debugged code.
     */
    private val idleStatuses = setOf("terminated", "exited")
  }
}
