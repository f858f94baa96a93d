package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId

// Ignores the id of the executed message.
internal object JupyterCellExecutorCompanionSilentExecuteViaSessionClosure : (JupyterMessageId) -> Unit {
  /**
   * Intentionally empty, used where the executed message needs no tracking.
   */
  override fun invoke(messageId: JupyterMessageId) {
  }
}
