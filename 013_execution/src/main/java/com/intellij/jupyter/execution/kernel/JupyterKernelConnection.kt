package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient

/**
 * A client's connection to one session of a kernel: [send] delivers a message on the channel it
 * names, and the kernel's messages reach the callback the connection was created with.
 */
interface JupyterKernelConnection : JupyterKernelCommunicationClient {
  /** The session id this connection was created for. */
  val sessionId: String
}
