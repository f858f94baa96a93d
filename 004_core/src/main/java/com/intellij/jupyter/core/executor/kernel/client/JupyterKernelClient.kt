/*
 * Declares a disposable client for a Jupyter kernel whose one operation opens a message channel,
 * passing incoming messages and close events to the given callbacks.
 */
package com.intellij.jupyter.core.executor.kernel.client

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.Disposable

/**
 * Represents an abstract Jupyter kernel client
 */
interface JupyterKernelClient : Disposable {
  /**
   * The result is nullable, so callers must handle the case where no communication client is
   * produced.
   */
  fun createWebSocketClientForKernel(onMessage: (JupyterMessage) -> Unit, onClose: (Int, String, Boolean) -> Unit): JupyterKernelCommunicationClient?
}
