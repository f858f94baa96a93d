package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend closure posting an informational notification that the kernel of [filename] was
 * reconnected and is busy.
 */
internal class JupyterNotificationShowReconnectedKernelBusyClosure2(
  private val filename: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val content = JupyterBundle.message("notification.reconnected.kernel.busy", filename)
    Notification("Jupyter", content, NotificationType.INFORMATION).notify(null)
  }
}
