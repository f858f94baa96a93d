/*
 * Callback run with the id of an executed message; it captures a task, executor and session at
 * construction and passes that id, paired with the session's id, to the executor's message
 * tracker.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId

internal class JupyterCellExecutorExecuteViaSessionClosure(
  private val task: JupyterExecutionTask,
  private val executor: JupyterCellExecutor,
  private val notebookSession: JupyterNotebookSession,
) : (JupyterMessageId) -> Unit {

  // Registers the executed message in the tracker unless the task ignores output.
  override fun invoke(messageId: JupyterMessageId) {
    if (!task.options.ignoreOutput) {
      executor.messageTracker.codeMessageExecuted(notebookSession.sessionId, messageId)
    }
  }
}
