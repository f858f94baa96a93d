/*
 * When the kernel's execute reply for a task's cell arrives, tells the project's progress-status
 * notification service, passing the cell pointer, the notebook file and the reply's status. It
 * takes the shell channel, and the adapter's empty handlers swallow every other message kind.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.status
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterProgressStatusChangeNotificationService
import com.intellij.openapi.project.Project

class JupyterCellResultUserNotificationCallback(
  project: Project, private val task: JupyterExecutionTask
): JupyterExecutionCallbackAdapter() {


  /**
   * Resolved once when the callback is built; the project itself is not kept.
   */
  private val userNotificationService = JupyterProgressStatusChangeNotificationService.getInstance(project)

  override val channel = JupyterMessageChannel.SHELL

  override fun onExecuteReply(message: JupyterMessage) {
    // A task without a cell pointer quietly gets no notification.
    val cellPointer = task.options.cellPointer ?: return
    userNotificationService.notifyCellExecutionFinished(cellPointer,
                                                        task.notebookVirtualFile,
                                                        message.status)
  }
}
