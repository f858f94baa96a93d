package com.intellij.jupyter.execution.process

import com.intellij.jupyter.core.jupyter.connections.action.JupyterKernelInterruptHandler
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.sendInterruptRequestAndWaitReply
import com.intellij.openapi.diagnostic.thisLogger

/**
 * Interrupts a kernel that runs in a separate process, with no server to ask: an interrupt request goes to the kernel
 * on its control channel, and the wait for its reply is bounded.
 */
class SeparateJupyterKernelInterruptHandler : JupyterKernelInterruptHandler {
  /**
   * Applies only when the session's kernel client is a SeparateJupyterKernelClient.
   */
  override fun isApplicable(session: JupyterNotebookSession): Boolean = session.kernelClient is SeparateJupyterKernelClient

  override suspend fun interrupt(session: JupyterNotebookSession) {
    // A failed interrupt is only logged as a warning, so the caller returns normally either way.
    session.sendInterruptRequestAndWaitReply().onFailure { thisLogger().warn("Cannot interrupt the kernel of $session", it) }
  }
}
