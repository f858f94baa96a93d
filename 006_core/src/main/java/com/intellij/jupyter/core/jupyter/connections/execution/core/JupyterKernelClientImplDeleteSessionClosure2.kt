/*
 * Stateless singleton callback that closes whichever kernel communication client it receives and
 * returns nothing.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient

internal object JupyterKernelClientImplDeleteSessionClosure2 : (JupyterKernelCommunicationClient) -> Unit {

  override fun invoke(client: JupyterKernelCommunicationClient) {
    client.close()
  }
}
