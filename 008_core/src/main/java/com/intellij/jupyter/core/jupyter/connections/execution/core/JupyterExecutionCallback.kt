/*
 * Contract for receivers of kernel messages, with one handler per message kind. It also has
 * channel, which names the message channel the callback is tied to, a settable finalizeCallback
 * hook, and expire. Most handlers are abstract. Only the client-metadata, shutdown and interrupt
 * replies have empty default bodies, so implementers usually extend
 * JupyterExecutionCallbackAdapter instead.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputRequestMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.openapi.Disposable

interface JupyterExecutionCallback : Disposable.Default {
  val channel: JupyterMessageChannel

  /**
   * A var, so the owner can assign it; the waiter callback invokes it right after completing its
   * result.
   */
  var finalizeCallback: () -> Unit
  fun onStatus(message: JupyterStatusMessage)
  fun onExecuteInput(message: JupyterMessage)
  fun onUpdateOutput(message: JupyterMessage)
  fun onExecuteReply(message: JupyterMessage)
  fun onDisplayData(message: JupyterMessage)
  fun onClearOutput(message: JupyterMessage)
  fun onInputRequest(message: JupyterInputRequestMessage)
  fun onInspectReply(message: JupyterMessage)
  fun onCompleteReply(message: JupyterMessage)
  fun onDebugRequest(message: JupyterMessage)
  fun onDebugReply(message: JupyterMessage)
  fun onDebugEvent(message: JupyterMessage)
  /**
   * The waiter callback treats this as giving up, and completes its result with false.
   */
  fun expire()
  fun onCommInfoReply(message: JupyterMessage)
  fun onKernelInfoReply(message: JupyterMessage)
  fun onClientMetadataReply(message: JupyterMessage) {}
  fun onShutdownReply(message: JupyterMessage) {}
  fun onInterruptReply(message: JupyterMessage) {}
}
