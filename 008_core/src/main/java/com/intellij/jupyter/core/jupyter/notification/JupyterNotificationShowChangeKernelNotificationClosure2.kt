/*
 * Posts an informational notice that the kernel was changed. When invoked as a suspend function,
 * it builds a localized title and a message naming both kernels, then notifies the project under
 * the "Jupyter" group.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

internal class JupyterNotificationShowChangeKernelNotificationClosure2(
  private val originalKernelName: String,
  private val serverKernel: String,
  private val project: Project,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val title = JupyterBundle.message("notification.changed.kernel.title")
    // Order matters: originalKernelName fills the first message slot and serverKernel the second.
    val content = JupyterBundle.message("notification.changed.kernel.content", originalKernelName, serverKernel)
    Notification("Jupyter", title, content, NotificationType.INFORMATION).notify(project)
  }
}
