package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId

// Callback that ignores the message id it receives.
internal object JupyterNotebookSessionExecuteClosure : (JupyterMessageId) -> Unit {
  /**
   * Deliberately empty: the execute call needs a callback, and this one discards the message id.
   */
  override operator fun invoke(messageId: JupyterMessageId) {}
}
