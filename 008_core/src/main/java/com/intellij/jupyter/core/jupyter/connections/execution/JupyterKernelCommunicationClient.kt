package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import java.io.Closeable

/**
 * Provides a unified way to interact with Jupyter kernel
 */
interface JupyterKernelCommunicationClient : Closeable {
  /**
   * Sends message to the Jupyter kernel
   *
   * @param content message to send
   */
  fun send(content: JupyterMessage)
}
