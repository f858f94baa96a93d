/*
 * Operations a kernel connection offers: sending a message with an optional callback, opening a
 * comm with a message handler, running code, and suspending interrupt, restart and session
 * deletion. The non-suspend send, openComm and execute calls declare
 * JupyterKernelTerminatedException.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId

interface JupyterKernelClient {
  /**
   * Nullable, so callers must handle a state that is not known.
   */
  val executionState: JupyterExecutionState?
  @Throws(JupyterKernelTerminatedException::class)
  fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?)
  suspend fun interrupt()
  suspend fun restart()
  suspend fun deleteSession()
  @Throws(JupyterKernelTerminatedException::class)
  fun openComm(targetName: String, handler: (JupyterCommMessage) -> Unit): String
  @Throws(JupyterKernelTerminatedException::class)
  fun execute(
    code: String,
    sessionId: JupyterNotebookSessionId,
    onMessageCreated: (JupyterMessageId) -> Unit,
    executionCallbacks: List<JupyterExecutionCallback>,
    silent: Boolean
  )
}
