/*
 * Reports to the IntelliJ notification framework, via NotificationIdsHolder, the seven ID strings
 * for notifications about remote Jupyter files and server connections. The companion constants
 * hold each ID, and getNotificationIds gathers them.
 */
package com.intellij.jupyter.core.statistics

import com.intellij.notification.impl.NotificationIdsHolder
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class JupyterRemoteNotificationsIdsHolder : NotificationIdsHolder {
  /**
   * Entries follow the companion's declaration order. A new remote-file notification ID must be
   * added both as a constant and to this list to be reported.
   */
  override fun getNotificationIds(): List<String> = listOf(
    ALL_FILES_ARE_UP_TO_DATE,
    RELOAD_FILE_FROM_SERVER_ERROR,
    SERVER_CONNECTION_ERROR,
    CANNOT_DELETE_NON_EMPTY_DIRECTORY,
    CANNOT_DELETE,
    UNKNOWN_REMOTE_FILE_STATUS_COPYING_ABORTED,
    REMOTE_FILE_RENAME_EXCEPTION,
  )

  companion object {
    const val ALL_FILES_ARE_UP_TO_DATE = "all.files.are.up.to.date"
    const val RELOAD_FILE_FROM_SERVER_ERROR = "reload.file.from.server.error"
    const val SERVER_CONNECTION_ERROR = "server.connection.error"
    const val CANNOT_DELETE_NON_EMPTY_DIRECTORY = "cannot.delete.non.empty.directory"
    const val CANNOT_DELETE = "cannot.delete"
    const val UNKNOWN_REMOTE_FILE_STATUS_COPYING_ABORTED = "unknown.remote.file.status.copying.aborted"
    const val REMOTE_FILE_RENAME_EXCEPTION = "remote.file.rename.exception"
  }
}
