/*
 * Reports to the IntelliJ notification framework, via NotificationIdsHolder, the eight ID strings
 * for Jupyter download, kernel, server, nbstripout and cell-execution notifications. Each ID is
 * kept once as a companion constant, and the override returns them all as a list.
 */
package com.intellij.jupyter.core.statistics

import com.intellij.notification.impl.NotificationIdsHolder
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class JupyterIdsHolder : NotificationIdsHolder {
  /**
   * Builds a new list on every call. An ID declared in the companion but left out of this list is
   * not reported.
   */
  override fun getNotificationIds(): List<String> = listOf(
    DOWNLOAD_FILE_IS_FINISHED,
    RECONNECTED_KERNEL_IDLE,
    RECONNECTED_KERNEL_BUSY,
    KERNEL_CHANGED,
    SERVER_RESTARTED,
    SERVER_RUNNER_NOT_FOUND,
    NBSTRIPOUT_FILTER,
    CELL_EXECUTION_FINISHED,
  )

  companion object {
    const val DOWNLOAD_FILE_IS_FINISHED = "download.file.is.finished"
    const val RECONNECTED_KERNEL_IDLE = "reconnected.kernel.idle"
    const val RECONNECTED_KERNEL_BUSY = "reconnected.kernel.busy"
    const val KERNEL_CHANGED = "kernel.changed"
    const val SERVER_RESTARTED = "server.restarted"
    const val SERVER_RUNNER_NOT_FOUND = "server.runner.not.found"
    const val NBSTRIPOUT_FILTER = "nbstripout.filter"
    const val CELL_EXECUTION_FINISHED = "cell.execution.finished"
  }
}
