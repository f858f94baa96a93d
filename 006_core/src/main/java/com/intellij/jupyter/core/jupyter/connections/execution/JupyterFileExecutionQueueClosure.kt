/*
 * Listens for the kernel web socket closing and reacts by launching a coroutine in the owning
 * queue's scope.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelClientListener

import kotlinx.coroutines.launch

class JupyterFileExecutionQueueClosure(val queue: JupyterFileExecutionQueue) : JupyterKernelClientListener {
  override fun onWebSocketClosed(sessionId: JupyterNotebookSessionId) {
    queue.scope.launch(block = JupyterFileExecutionQueueOnWebSocketClosedClosure1x1(queue))
  }
}
