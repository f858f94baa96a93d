/*
 * Reports to the IntelliJ notification framework, via NotificationIdsHolder, the seven ID strings
 * for notifications about Jupyter server start and detach, package installation and notebook
 * package downloads. They are kept as companion constants and returned as a list.
 */
package com.intellij.jupyter.core.statistics

import com.intellij.notification.impl.NotificationIdsHolder
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class JupyterServerIdsHolder : NotificationIdsHolder {
  override fun getNotificationIds(): List<String> = listOf(
    JUPYTER_SERVER_STARTING,
    JUPYTER_SERVER_STARTED,
    JUPYTER_SERVER_DETACHED,
    INSTALLATION_FAILED,
    INSTALLATION_SUCCEEDED,
    DOWNLOAD_NOTEBOOK_PACKAGE_STARTED,
    DOWNLOAD_NOTEBOOK_PACKAGE_FINISHED,
  )

  /**
   * As const val, these strings are inlined at each use site, so changing a value means
   * recompiling the code that uses it.
   */
  companion object {
    const val JUPYTER_SERVER_STARTING = "jupyter.server.starting"
    const val JUPYTER_SERVER_STARTED = "jupyter.server.started"
    const val JUPYTER_SERVER_DETACHED = "jupyter.server.detached"
    const val INSTALLATION_FAILED = "installation.failed"
    const val INSTALLATION_SUCCEEDED = "installation.succeeded"
    const val DOWNLOAD_NOTEBOOK_PACKAGE_STARTED = "download.notebook.package.started"
    const val DOWNLOAD_NOTEBOOK_PACKAGE_FINISHED = "download.notebook.package.finished"
  }
}
