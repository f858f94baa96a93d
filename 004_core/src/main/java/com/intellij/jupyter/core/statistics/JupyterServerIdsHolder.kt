/*
 * Holds the string IDs for notifications about the Jupyter server lifecycle, package installation
 * and notebook package downloads. It exposes a list of them through the platform's
 * NotificationIdsHolder interface.
 */
package com.intellij.jupyter.core.statistics

import com.intellij.notification.impl.NotificationIdsHolder
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class JupyterServerIdsHolder : NotificationIdsHolder {
  /**
   * Builds a new list of seven IDs from the companion constants on each call.
   */
  override fun getNotificationIds(): List<String> = listOf(JUPYTER_SERVER_STARTING, JUPYTER_SERVER_STARTED, JUPYTER_SERVER_DETACHED,
                                                           INSTALLATION_FAILED, INSTALLATION_SUCCEEDED,
                                                           DOWNLOAD_NOTEBOOK_PACKAGE_STARTED, DOWNLOAD_NOTEBOOK_PACKAGE_FINISHED)

  /**
   * The values are const, so they are compile-time constants that other code can use in
   * annotations or when branches.
   */
  companion object {
    const val JUPYTER_SERVER_STARTING: String = "jupyter.server.starting"
    const val JUPYTER_SERVER_STARTED: String = "jupyter.server.started"
    const val JUPYTER_SERVER_START_ERROR: String = "jupyter.server.start.error"
    const val JUPYTER_SERVER_DETACHED: String = "jupyter.server.detached"
    const val INSTALLATION_FAILED: String = "installation.failed"
    const val INSTALLATION_SUCCEEDED: String = "installation.succeeded"
    const val DOWNLOAD_NOTEBOOK_PACKAGE_STARTED: String = "download.notebook.package.started"
    const val DOWNLOAD_NOTEBOOK_PACKAGE_FINISHED: String = "download.notebook.package.finished"
  }
}
