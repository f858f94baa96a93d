/*
 * Receives kernel messages sorted by type during execution. Every handler has an empty default
 * body, so implementations override only the message kinds they care about. As a
 * Disposable.Default, an implementation needs no dispose body of its own.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputRequestMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.openapi.Disposable

interface JupyterExecutionCallback : Disposable.Default {
  /**
   * Call when kernel received a status message
   */
  fun onStatus(message: JupyterStatusMessage) {}

  fun onExecuteInput(message: JupyterMessage) {}

  fun onUpdateOutput(message: JupyterMessage) {}

  fun onExecuteReply(message: JupyterMessage) {}

  fun onDisplayData(message: JupyterMessage) {}

  fun onClearOutput(message: JupyterMessage) {}

  /**
   * Input requests get their own message type, as status messages do, rather than the generic
   * JupyterMessage.
   */
  fun onInputRequest(message: JupyterInputRequestMessage) {}

  fun onInspectReply(message: JupyterMessage) {}

  fun onCompleteReply(message: JupyterMessage) {}

  /**
   * Debug traffic is split into requests, replies and events, each with its own handler.
   */
  fun onDebugRequest(message: JupyterMessage) {}

  fun onDebugReply(message: JupyterMessage) {}

  fun onDebugEvent(message: JupyterMessage) {}

  fun onCommInfoReply(message: JupyterMessage) {}

  fun onKernelInfoReply(message: JupyterMessage) {}

  fun onClientMetadataReply(message: JupyterMessage) {}

  fun onShutdownReply(message: JupyterMessage) {}

  fun onInterruptReply(message: JupyterMessage) {}
}
