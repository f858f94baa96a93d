/*
 * Callback invoked with the message id of executed cell code, which reports that id to the
 * notebook session's message tracker.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId

internal class JupyterCellExecutorExecuteViaSessionClosure(
  private val task: JupyterExecutionTask,
  private val notebookSession: JupyterNotebookSession,
) : (JupyterMessageId) -> Unit {
  override fun invoke(messageId: JupyterMessageId) {
    // Tasks whose options ignore output skip the tracker call entirely.
    if (!task.options.ignoreOutput) {
      notebookSession.messageTracker.codeMessageExecuted(messageId)
    }
  }
}
