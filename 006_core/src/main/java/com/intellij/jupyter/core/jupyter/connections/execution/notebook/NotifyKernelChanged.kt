/*
 * Shows an information notification in the project saying that the kernel was replaced by the one
 * the server reported.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

fun notifyKernelChanged(originalKernelName: String?, kernelSpecFromServer: JupyterKernelSpec, receiver: JupyterRuntimeServiceImpl) {
  val title = JupyterBundle.message("notification.changed.kernel.title")
  // The second argument is 1 when no original kernel name is known and 2 otherwise, so the message
  // pattern can choose its wording; the null name becomes an empty string so both cases pass the
  // same arguments.
  val content = JupyterBundle.message("notification.changed.kernel.content",
                                      if (originalKernelName == null) 1 else 2,
                                      originalKernelName ?: "",
                                      kernelSpecFromServer.displayName)
  // The notification goes to the "Jupyter" notification group.
  val notification = Notification("Jupyter", title, content, NotificationType.INFORMATION)
  notification.notify(receiver.project)
}
