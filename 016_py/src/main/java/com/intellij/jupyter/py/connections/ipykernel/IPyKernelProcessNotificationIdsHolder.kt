/*
 * Registers the two notification ids for IPython kernel process start and stop, kept as constants
 * so the notifications and this registry share one string each.
 */
package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.notification.impl.NotificationIdsHolder
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class IPyKernelProcessNotificationIdsHolder : NotificationIdsHolder {
  override fun getNotificationIds(): List<String> = listOf(IPYKERNEL_PROCESS_STARTED, IPYKERNEL_PROCESS_STOPPED)

  companion object {
    const val IPYKERNEL_PROCESS_STARTED = "ipykernel.process.started"
    const val IPYKERNEL_PROCESS_STOPPED = "ipykernel.process.stopped"
  }
}
