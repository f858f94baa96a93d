/*
 * Receives kernel messages, with one handler per message kind and an empty default for each, so an
 * implementation overrides only the kinds it needs. Callbacks are disposable so they can be tied
 * to an owner's lifetime.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputRequestMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.openapi.Disposable

interface JupyterExecutionCallback : Disposable.Default {
  fun onStatus(message: JupyterStatusMessage) {}

  fun onExecuteInput(message: JupyterMessage) {}

  fun onUpdateOutput(message: JupyterMessage) {}

  fun onExecuteReply(message: JupyterMessage) {}

  fun onDisplayData(message: JupyterMessage) {}

  fun onClearOutput(message: JupyterMessage) {}

  /**
   * Unlike most handlers, this one gets a typed input-request message, so a reply can be built
   * from it.
   */
  fun onInputRequest(message: JupyterInputRequestMessage) {}

  fun onInspectReply(message: JupyterMessage) {}

  fun onCompleteReply(message: JupyterMessage) {}

  fun onDebugRequest(message: JupyterMessage) {}

  fun onDebugReply(message: JupyterMessage) {}

  fun onDebugEvent(message: JupyterMessage) {}

  fun onCommInfoReply(message: JupyterMessage) {}

  fun onKernelInfoReply(message: JupyterMessage) {}

  fun onClientMetadataReply(message: JupyterMessage) {}
}
